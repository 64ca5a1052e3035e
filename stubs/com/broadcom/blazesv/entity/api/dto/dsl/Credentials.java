// Stands in for the maker's entity API: the basic auth credentials of the generic DSL.
package com.broadcom.blazesv.entity.api.dto.dsl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Basic auth username and password that a request must carry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credentials {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
