package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Parses the body text to a DOM document and hands it to an XML matcher such as {@code HasXPath};
 * a body that is not XML does not match.
 */
public class XmlLoadingMatcher extends TypeSafeMatcher<HttpPayload> {

    private final Matcher<?> chainedMatcher;

    public XmlLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload payload) {
        // A payload without text never matches.
        if (payload.getText() == null) {
            return false;
        }
        try {
            // The chained matcher receives a Document, not text. Parse errors and errors thrown by
            // the chained matcher both end as no match.
            return chainedMatcher.matches(parse(payload.getText()));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("XML ").appendDescriptionOf(chainedMatcher);
    }

    /**
     * Namespace-aware parse, comments dropped, CDATA joined to text.
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives nodes their namespace URIs, which namespaced XPath and
        // isEqualNode rely on.
        factory.setNamespaceAware(true);
        factory.setIgnoringComments(true);
        // Coalescing joins CDATA with adjacent text into one node, so <a><![CDATA[x]]>y</a> has a
        // single text "xy".
        factory.setCoalescing(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
