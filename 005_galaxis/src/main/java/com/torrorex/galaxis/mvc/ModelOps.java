/*
 * Fixes the payload type to Object, and its factories return ModelOps, so a success can start with
 * no data and be filled in later through setData and setMsg.
 */
package com.torrorex.galaxis.mvc;

/**
 * The untyped Model, built step by step with its setters.
 */
public class ModelOps extends Model<Object> {

    public static ModelOps newSuccess() {
        ModelOps model = new ModelOps();
        model.setSuccess(true);
        return model;
    }

    public static ModelOps newFail(String msg) {
        return newFail(msg, null);
    }

    public static ModelOps newFail(String msg, Object data) {
        ModelOps model = new ModelOps();
        model.setMsg(msg);
        model.setData(data);
        return model;
    }
}
