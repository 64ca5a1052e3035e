// Stands in for the maker's DSL converter library: turns one generic DSL into a request matcher
// with its response.
package com.broadcom.blazesv.dsl.converter;

import com.broadcom.blazesv.entity.api.dto.dsl.GenericDsl;
import com.broadcom.blazesv.entity.api.dto.dsl.ResponseDsl;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.fluent.impl.HttpResponseMessageImpl;
import com.ca.codesv.protocols.transaction.bundler.ConvertorUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Converts generic DSL into the form the invoker runs.
 */
public final class CodeSvToGenericConverter {

    private CodeSvToGenericConverter() {
    }

    /**
     * @param dsl generic DSL; a null dsl, request or response throws DslContentException
     * @return request matcher and response, with the url's scheme as protocol, the method and the url
     */
    public static CodeSvDsl convertSingleDslToCodeSvPrivateCloudSafe(GenericDsl dsl) {
        HttpRequestMessageMatcher request = new HttpRequestMessageMatcher(
            ConvertorUtils.createCodesvMatchers(dsl), ConvertorUtils.createCodeSvBodyMatchers(dsl));
        ResponseDsl responseDsl = dsl.getResponseDsl();
        ListMultimap<String, String> headers = ArrayListMultimap.create();
        if (responseDsl.getHeaders() != null) {
            for (Map.Entry<String, String> header : responseDsl.getHeaders().entrySet()) {
                headers.put(header.getKey(), header.getValue());
            }
        }
        byte[] body = responseDsl.getBody() == null ? null : responseDsl.getBody().getBytes(StandardCharsets.UTF_8);
        HttpResponseMessageImpl response = new HttpResponseMessageImpl(responseDsl.getStatus(), headers, body);
        String url = dsl.getRequestDsl().getUrl().getMatchingValue();
        String protocol = url.substring(0, url.indexOf("://"));
        return new CodeSvDsl(request, response, protocol, dsl.getRequestDsl().getMethod(), url);
    }
}
