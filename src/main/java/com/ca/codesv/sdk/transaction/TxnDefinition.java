package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * Definition of a transaction found in a repository: its name and tags.
 */
public interface TxnDefinition {

    String getName();

    /**
     * Tags that a rule's tag list is checked against.
     */
    List<String> getTags();
}
