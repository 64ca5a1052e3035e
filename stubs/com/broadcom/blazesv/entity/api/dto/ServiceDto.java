// Stands in for the maker's entity API: a service of the remote transaction repository.
package com.broadcom.blazesv.entity.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Service: id, name and the id of its workspace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServiceDto {

    private Long id;
    private String name;
    private Long workspaceId;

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

    public Long getWorkspaceId() {
        return workspaceId;
    }

    public void setWorkspaceId(Long workspaceId) {
        this.workspaceId = workspaceId;
    }
}
