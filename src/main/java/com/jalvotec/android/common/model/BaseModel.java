package com.jalvotec.android.common.model;

/**
 * Base of every model that GenericModelParser builds from a server object.
 */
public class BaseModel {
}
