package com.jalvotec.android.sdk.model;

import com.jalvotec.android.ScioApi;
import com.jalvotec.android.sdk.model.attribute.ScioAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a SCiO model
 *
 * @see ScioAttribute
 */
@ScioApi
public class ScioModel implements Serializable {

    /**
     * Default Java serialization applies, so renaming or retyping fields changes the stream form.
     */
    private String id;

    private String name;

    /** {@hide} */
    private String collectionName;

    private Type type;

    @ScioApi
    public enum Type {
        @ScioApi ESTIMATION,
        @ScioApi CLASSIFICATION,
        @ScioApi UNKNOWN
    }

    /** {@hide} */
    private int requiredScans = 1;

    /** {@hide} */
    private int storedScans = 0;

    private boolean isLowConfidence;

    private boolean isUnknownMaterial;

    private List<ScioAttribute> scioAttributes;

    /**
     * Stays 0 unless the confidence constructor is used. Analyze results use -1 when the server
     * omits it.
     */
    private double confidence;

    public ScioModel(String id, String name, Type type) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.scioAttributes = new ArrayList<>();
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

    /**
     * collectionName may be null, as ScioCPModel passes. Attributes always start as an empty list
     * that no method here replaces.
     */
    public ScioModel(String id, String name, Type type, int requiredScans,
                     int storedScans, String collectionName, boolean isLowConfidence, boolean isUnknownMaterial) {
        this.id = id;
        this.name = name;
        this.type = type;
        // The defaults of 1 and 0 above are always overwritten, so callers supply both counts.
        this.requiredScans = requiredScans;
        this.storedScans = storedScans;
        this.isLowConfidence = isLowConfidence;
        this.isUnknownMaterial = isUnknownMaterial;
        this.collectionName = collectionName;
        this.scioAttributes = new ArrayList<>();
    }

    /**
     * @return The unique identifier for this model
     */
    @ScioApi
    public String getId() {
        return id;
    }

    /**
     * @return The name of this model. This is what is displayed as the model name
     */
    @ScioApi
    public String getName() {
        return name;
    }

    /**
     * @return A list of all attributes associated with this model. If a model has no attributes,
     * an empty list will be returned
     */
    @ScioApi
    public List<ScioAttribute> getAttributes() {
        // Returns the stored list itself; adding to it changes this model's attributes.
        return scioAttributes;
    }

    @ScioApi
    public String getCollectionName() { return collectionName; }

    /**
     * @return The type of this model. See {@link ScioModel.Type} for a description of each type
     */
    @ScioApi
    public Type getType() {
        return type;
    }

    /**
     * @return How many scans are required before this model can be used
     */
    @ScioApi
    public int getRequiredScans() {
        return requiredScans;
    }

    /**
     * @return How many scans are currently stored
     */
    @ScioApi
    public int getStoredScans() {
        return storedScans;
    }

    @ScioApi
    public boolean isLowConfidence() { return isLowConfidence; }

    @ScioApi
    public boolean isUnknownMaterial() { return isUnknownMaterial; }

    @ScioApi
    public double getConfidence() {
        return confidence;
    }
}
