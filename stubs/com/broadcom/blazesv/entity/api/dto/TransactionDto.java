// Stands in for the maker's entity API: a transaction of the remote transaction repository.
package com.broadcom.blazesv.entity.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.OffsetDateTime;
import java.util.Set;

/**
 * Transaction: identity, tags, audit data and its generic DSL as a JSON tree.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionDto {

    private Long id;
    private String name;
    private String serviceName;
    private Set<String> tags;
    private OffsetDateTime created;
    private OffsetDateTime updated;
    private String createdBy;
    private String updatedBy;
    private JsonNode dsl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public OffsetDateTime getCreated() {
        return created;
    }

    public void setCreated(OffsetDateTime created) {
        this.created = created;
    }

    public OffsetDateTime getUpdated() {
        return updated;
    }

    public void setUpdated(OffsetDateTime updated) {
        this.updated = updated;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * @return the generic DSL; its toString() is its JSON
     */
    public JsonNode getDsl() {
        return dsl;
    }

    public void setDsl(JsonNode dsl) {
        this.dsl = dsl;
    }
}
