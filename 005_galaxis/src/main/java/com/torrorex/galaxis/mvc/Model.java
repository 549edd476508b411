/*
 * Holds a success flag, a message and a payload, and static factories fill these fields for a
 * success or a failure.
 */
package com.torrorex.galaxis.mvc;

/**
 * A result written as JSON with "success", "msg" and "data".
 */
public class Model<T> {
    private boolean success;
    private String msg;
    private T data;

    public static <T> Model<T> newSuccess(T data) {
        Model<T> model = new Model<>();
        model.setSuccess(true);
        model.setData(data);
        return model;
    }

    public static Model newFail(String msg) {
        return newFail(msg, null);
    }

    public static Model newFail(String msg, Object data) {
        // Success is never set here, so it keeps the boolean default false. For example,
        // newFail("bad") gives success false, msg "bad" and data null.
        Model<Object> model = new Model<>();
        model.setMsg(msg);
        model.setData(data);
        return model;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(T data) {
        this.data = data;
    }
}
