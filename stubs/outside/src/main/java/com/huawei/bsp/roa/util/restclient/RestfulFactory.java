/*
 * Stand-in replacement for the platform's outside code (com.huawei.bsp ROA REST client), written
 * from the project's call sites; the real platform library is not available to this build.
 */
package com.huawei.bsp.roa.util.restclient;

import com.huawei.wrap.WrapUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the process's REST client: one shared {@link Restful} that makes plain HTTP(S) calls with
 * httpclient5 (HTTPS uses the JVM's {@code javax.net.ssl.*} settings).
 */
public final class RestfulFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestfulFactory.class);

    private RestfulFactory() {
    }

    /**
     * Returns the shared REST client.
     *
     * @return the REST client, never null
     */
    public static Restful getRestInstance() {
        return Holder.INSTANCE;
    }

    private static final class Holder {
        private static final Restful INSTANCE = new HttpRestful();
    }

    /**
     * The httpclient5 implementation. Relative URLs are resolved against the IR base URL.
     * Request parameters go to the query string, except for POST/PUT without a raw body, where
     * they are sent as a form body.
     */
    private static final class HttpRestful implements Restful {
        private static final long CONNECT_TIMEOUT_SECONDS = 10;

        private static final long RESPONSE_TIMEOUT_SECONDS = 60;

        private static final String CONTENT_TYPE = "Content-Type";

        private final CloseableHttpClient client;

        HttpRestful() {
            ConnectionConfig connectionConfig = ConnectionConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .setSocketTimeout((int) RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            RequestConfig requestConfig = RequestConfig.custom()
                    .setResponseTimeout(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
            client = HttpClients.custom()
                    .setConnectionManager(PoolingHttpClientConnectionManagerBuilder.create()
                            .useSystemProperties()
                            .setDefaultConnectionConfig(connectionConfig)
                            .setMaxConnTotal(200)
                            .setMaxConnPerRoute(20)
                            .build())
                    .setDefaultRequestConfig(requestConfig)
                    .useSystemProperties()
                    .build();
        }

        @Override
        public RestfulResponse get(String url, RestfulParametes parametes) throws Exception {
            return execute("GET", url, parametes);
        }

        @Override
        public RestfulResponse post(String url, RestfulParametes parametes) throws Exception {
            return execute("POST", url, parametes);
        }

        @Override
        public RestfulResponse put(String url, RestfulParametes parametes) throws Exception {
            return execute("PUT", url, parametes);
        }

        @Override
        public RestfulResponse delete(String url, RestfulParametes parametes) throws Exception {
            return execute("DELETE", url, parametes);
        }

        private RestfulResponse execute(String method, String url, RestfulParametes parametes)
                throws IOException, URISyntaxException {
            RestfulParametes params = parametes == null ? new RestfulParametes() : parametes;
            boolean hasBody = "POST".equals(method) || "PUT".equals(method);
            boolean formBody = hasBody && params.getRawData() == null && !params.getParamMap().isEmpty();

            URIBuilder uriBuilder = new URIBuilder(resolve(url));
            List<NameValuePair> pairs = new ArrayList<>();
            for (Map.Entry<String, String> e : params.getParamMap().entrySet()) {
                pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            }
            if (!formBody) {
                uriBuilder.addParameters(pairs);
            }
            URI uri = uriBuilder.build();

            HttpUriRequestBase request = new HttpUriRequestBase(method, uri);
            for (Map.Entry<String, String> e : params.getHeaderMap().entrySet()) {
                if (e.getValue() != null) {
                    request.setHeader(e.getKey(), e.getValue());
                }
            }
            if (formBody) {
                request.setHeader(CONTENT_TYPE, ContentType.APPLICATION_FORM_URLENCODED
                        .withCharset(StandardCharsets.UTF_8).toString());
                request.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
            } else if (hasBody && params.getRawData() != null) {
                request.setEntity(new StringEntity(params.getRawData(), bodyType(params)));
            }

            LOGGER.debug("{} {}", method, uri);
            return client.execute(request, RestfulFactory.HttpRestful::toResponse);
        }

        private static ContentType bodyType(RestfulParametes params) {
            String header = params.getHttpContextHeader(CONTENT_TYPE);
            ContentType type = header == null ? ContentType.APPLICATION_JSON : ContentType.parseLenient(header);
            if (type == null) {
                type = ContentType.APPLICATION_JSON;
            }
            return type.getCharset() == null ? type.withCharset(StandardCharsets.UTF_8) : type;
        }

        private static RestfulResponse toResponse(ClassicHttpResponse response) throws IOException {
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Header h : response.getHeaders()) {
                headers.putIfAbsent(h.getName(), h.getValue());
            }
            String content = "";
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    content = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                } catch (ParseException e) {
                    throw new IOException("cannot read response body", e);
                }
            }
            return new RestfulResponse(response.getCode(), content, headers);
        }

        private static String resolve(String url) {
            if (url == null) {
                throw new IllegalArgumentException("url is null");
            }
            String lower = url.toLowerCase(Locale.ROOT);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return url;
            }
            return WrapUtil.getIRBaseURL() + (url.startsWith("/") ? "" : "/") + url;
        }
    }
}
