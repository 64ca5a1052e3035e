/*
 * Compares a payload's XML with the expected XML. Both are parsed by XmlLoadingMatcher.parse, text
 * nodes holding only whitespace are stripped from each tree, and the two root elements are
 * compared with DOM isEqualNode.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;
import org.w3c.dom.Node;

/**
 * Matches a body holding the same XML as expected: same elements, attributes and text, whatever
 * the whitespace between elements, comments and the order of attributes.
 */
public class XmlEqualsMatcher extends TypeSafeMatcher<HttpPayload> {

    private final String matcherName = "equals_xml";
    private final String expectedBody;

    public XmlEqualsMatcher(String expectedBody) {
        this.expectedBody = expectedBody;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        if (payload.getText() == null) {
            return false;
        }
        try {
            Node expectedRoot = XmlLoadingMatcher.parse(expectedBody).getDocumentElement();
            Node actualRoot = XmlLoadingMatcher.parse(payload.getText()).getDocumentElement();
            removeWhitespaceText(expectedRoot);
            removeWhitespaceText(actualRoot);
            // isEqualNode compares names, namespaces, attribute sets and child nodes in order, so
            // element order matters. Text with content keeps its surrounding spaces, so "<a> x
            // </a>" differs from "<a>x</a>".
            return expectedRoot.isEqualNode(actualRoot);
        } catch (Exception e) {
            return false;
        }
    }

    private static void removeWhitespaceText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is read before removal, because a removed node no longer links to
            // its former siblings.
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeWhitespaceText(child);
            }
            child = next;
        }
    }

    @Override
    public void describeTo(Description description) {
        description.appendText(matcherName).appendText(" ").appendValue(expectedBody);
    }
}
