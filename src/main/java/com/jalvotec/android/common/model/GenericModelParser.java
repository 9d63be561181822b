/*
 * Shared registry that turns JSON objects into BaseModel subclasses. Parse methods are registered
 * per type name, and aliases map other names onto a registered type. parse chooses the method from
 * the object's "_type" field. Objects with "error_type" become BaseErrorModel, and objects with
 * "spectra" but no "_type" count as "POST spectra". A type must be registered before it is parsed,
 * or parse logs and returns null.
 */
package com.jalvotec.android.common.model;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.exception.ModelParserException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericModelParser {

    private final static Logger log = Logger.getLogger(GenericModelParser.class);

    public interface ParseMethod<T extends BaseModel> {
        public T parse(GenericModelParser parser, JSONObject json) throws JSONException, ModelParserException;
    }

    private HashMap<String, ParseMethod<?>> parsers = new HashMap<String, ParseMethod<?>>();
    private HashMap<String, String> aliases = new HashMap<String, String>();

    private static GenericModelParser instance = new GenericModelParser();

    public static GenericModelParser getInstance() {
        return instance;
    }

    /**
     * Returned by addParser so aliases can be chained, e.g. addParser("a",
     * m).addAlias("b").addAlias("c") makes both "b" and "c" resolve to "a".
     */
    public class AddAlias {
        private String type;

        public AddAlias(String type) {
            this.type = type;
        }

        public AddAlias addAlias(String alias) {
            GenericModelParser.this.addAlias(alias, type);
            return this;
        }

    }

    public AddAlias addParser(String type, ParseMethod<?> parseMethod) {

        if (parsers.keySet().contains(type))
            throw new RuntimeException("parser for: " + type + " already defined");

        parsers.put(type, parseMethod);
        return new AddAlias(type);
    }

    public void addAlias(String alias, String type) {

        // When the target is itself an alias, its resolved type is stored instead: after
        // addAlias("b","a"), addAlias("c","b") records c -> a. This keeps every stored value
        // concrete, so parse needs only one lookup.
        if (aliases.containsKey(type))
            type = aliases.get(type);

        aliases.put(alias, type);

    }

    @SuppressWarnings("unchecked")
    public final <T extends BaseModel> T parse(JSONObject object) throws ModelParserException {
        try {
            String _type;
            // "_type" takes precedence over "error_type" and "spectra" when several are present.
            if (object.has("_type"))
                _type = object.optString("_type");
            else if (object.has("error_type")) {
                log.d("parse error: " + object.toString());
                return (T) errorParseMethod.parse(this, object);
            } else if (object.has("spectra")) {
                _type = "POST spectra";
            } else {
                log.e("object must have _type or error_type property ");
                return null;
            }

            if (aliases.containsKey(_type)) {
                log.d("alias type: " + _type);
                _type = aliases.get(_type);
                log.d("concrete type will be: " + _type);
            }

            ParseMethod<?> parseMethod = parsers.get(_type);

            if (parseMethod == null) {
                log.e("parser not defined for: " + _type);
                return null;
            }

            return (T) parseMethod.parse(this, object);
        }

        catch (JSONException e) {
            log.d("failed to parse object", e);
            throw new ModelParserException(e);
        }
    }

    /**
     * A missing "error_type" throws JSONException because getString requires it. "message" becomes
     * null when it is absent, and "extra_info" is set only when present.
     */
    public final static ParseMethod<BaseErrorModel> errorParseMethod = new ParseMethod<BaseErrorModel>() {

        @Override
        public BaseErrorModel parse(GenericModelParser parser, JSONObject json) throws JSONException {

            BaseErrorModel errorModel = new BaseErrorModel();

            errorModel.setErrorJson(json);

            errorModel.setErrorType(json.getString("error_type"));

            errorModel.setErrorMessage(json.optString("message", null));

            if (json.has("extra_info"))
                errorModel.setExtraInfo(json.getString("extra_info"));

            return errorModel;
        }

    };

}
