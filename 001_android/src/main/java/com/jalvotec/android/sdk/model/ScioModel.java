package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a cloud model: identity, kind and the attributes it predicted.
 */
@ScioApi
public class ScioModel implements Serializable {
    @ScioApi
    public enum Type {
        @ScioApi ESTIMATION,
        @ScioApi CLASSIFICATION,
        @ScioApi UNKNOWN
    }

    private String id;
    private String name;
    private String collectionName;
    /**
     * Never null. getAttributes returns this list itself, and parsing fills it through that
     * getter.
     */
    private List<ScioAttribute> attributes;
    private Type type;
    /**
     * Stays 0 unless the confidence constructor is used. Analyze results use -1 when the server
     * omits it.
     */
    private double confidence;

    public ScioModel(String id, String name, Type type) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.attributes = new ArrayList<>();
    }

    public ScioModel(String id, String name, Type type, double confidence) {
        this(id, name, type);
        this.confidence = confidence;
    }

    /**
     * Model listings use this form, so those models carry a collection name but confidence 0.
     */
    public ScioModel(String id, String name, Type type, String collectionName) {
        this(id, name, type);
        this.collectionName = collectionName;
    }

    @ScioApi
    public String getId() {
        return id;
    }

    @ScioApi
    public String getName() {
        return name;
    }

    @ScioApi
    public List<ScioAttribute> getAttributes() {
        return attributes;
    }

    @ScioApi
    public String getCollectionName() {
        return collectionName;
    }

    @ScioApi
    public Type getType() {
        return type;
    }

    @ScioApi
    public double getConfidence() {
        return confidence;
    }
}
