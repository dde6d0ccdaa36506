package com.huawei.communicate.util.mrbtalc.bean;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A finished span as it is saved: ids, name, timed events, attributes and extra information.
 */
public class TalcData {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);

    private String traceId;

    private String id;

    private String parentId;

    private String name;

    private final List<Annotation> annotations = new ArrayList<>();

    private final List<BinaryAnnotation> append = new ArrayList<>();

    private List<BinaryAnnotation> extinfo;

    /**
     * Returns the trace id.
     *
     * @return the trace id
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * Sets the trace id.
     *
     * @param traceId the trace id
     */
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    /**
     * Returns the span id.
     *
     * @return the span id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the span id.
     *
     * @param id the span id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the parent span id.
     *
     * @return the parent id ("0" for a root span)
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Sets the parent span id.
     *
     * @param parentId the parent id
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns the span name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the span name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the timed events.
     *
     * @return the live, never null list
     */
    public List<Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * Returns the span attributes.
     *
     * @return the live, never null list
     */
    public List<BinaryAnnotation> getAppend() {
        return append;
    }

    /**
     * Returns the extra information.
     *
     * @return the list, or null if there is none
     */
    public List<BinaryAnnotation> getExtinfo() {
        return extinfo;
    }

    /**
     * Sets the extra information.
     *
     * @param extinfo the list, or null
     */
    public void setExtinfo(List<BinaryAnnotation> extinfo) {
        this.extinfo = extinfo;
    }

    /**
     * Returns the span as one line of JSON.
     *
     * @return the JSON text
     * @throws UncheckedIOException if the span cannot be written as JSON
     */
    public String toJsonString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
