/*
 * Holds the settings of a "CLOUD" repository: how to reach it and where generated DSL is exported
 * or uploaded. Instances come only from ConfigBuilder, whose with-methods each set one field and
 * return the builder for chaining. Fields that are never set stay null or false.
 */
package com.ca.codesv.sdk;

/**
 * Connection to a remote transaction repository and the export settings that go with it.
 */
public class CloudRepositoryConfig implements RepositoryConfig {

    /**
     * Base URI. CloudHttpUtils appends request paths, each starting with a slash, directly to it.
     */
    private String uri;
    /**
     * Key and secret are joined as key:secret and Base64-encoded into the Basic Authorization
     * header by CloudHttpUtils.
     */
    private String apiKey;
    private String apiSecret;
    private boolean enableDslExportAsFile;
    private String dslExportDir;
    private boolean enableDslUploadToTransactionRepository;
    private String serviceForUpload;
    private String workspaceForUpload;
    private String[] tagsForUpload;

    /**
     * Private, so the builder is the only way to obtain an instance.
     */
    private CloudRepositoryConfig() {
    }

    @Override
    public String getType() {
        return "CLOUD";
    }

    public String getUri() {
        return uri;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public boolean isEnableDslExportAsFile() {
        return enableDslExportAsFile;
    }

    public String getDslExportDir() {
        return dslExportDir;
    }

    public boolean isEnableDslUploadToTransactionRepository() {
        return enableDslUploadToTransactionRepository;
    }

    public String getServiceForUpload() {
        return serviceForUpload;
    }

    public String getWorkspaceForUpload() {
        return workspaceForUpload;
    }

    public String[] getTagsForUpload() {
        return tagsForUpload;
    }

    /**
     * Fills one config object created with the builder. build returns that same instance, so a
     * with-method called after build still changes the config already handed out.
     */
    public static class ConfigBuilder {

        private final CloudRepositoryConfig config = new CloudRepositoryConfig();

        public ConfigBuilder withUri(String uri) {
            config.uri = uri;
            return this;
        }

        public ConfigBuilder withApiKey(String apiKey) {
            config.apiKey = apiKey;
            return this;
        }

        public ConfigBuilder withApiSecret(String apiSecret) {
            config.apiSecret = apiSecret;
            return this;
        }

        public ConfigBuilder withEnableDslExportAsFile(boolean enableDslExportAsFile) {
            config.enableDslExportAsFile = enableDslExportAsFile;
            return this;
        }

        public ConfigBuilder withDslExportDir(String dslExportDir) {
            config.dslExportDir = dslExportDir;
            return this;
        }

        public ConfigBuilder withEnableDslUploadToTransactionRepository(boolean enable) {
            config.enableDslUploadToTransactionRepository = enable;
            return this;
        }

        public ConfigBuilder withServiceForUpload(String serviceForUpload) {
            config.serviceForUpload = serviceForUpload;
            return this;
        }

        public ConfigBuilder withWorkspaceForUpload(String workspaceForUpload) {
            config.workspaceForUpload = workspaceForUpload;
            return this;
        }

        public ConfigBuilder withTagsForUpload(String... tagsForUpload) {
            config.tagsForUpload = tagsForUpload;
            return this;
        }

        public CloudRepositoryConfig build() {
            return config;
        }
    }
}
