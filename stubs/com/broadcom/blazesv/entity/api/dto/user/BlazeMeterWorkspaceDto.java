// Stands in for the maker's entity API: a workspace of the remote transaction repository.
package com.broadcom.blazesv.entity.api.dto.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Workspace: id and name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlazeMeterWorkspaceDto {

    private Long id;
    private String name;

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
}
