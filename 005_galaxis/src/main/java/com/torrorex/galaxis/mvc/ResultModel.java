/*
 * Builds JSON-style response maps in several key layouts: success and state with msg or data,
 * total and rows for paged tables, success, message, data and errCode for mobile clients, and
 * status, msg and data for app clients. Static factories create a fresh map and fill it through
 * chained set calls, which all go through the overridden put that returns this. As a LinkedHashMap
 * it keeps keys in the order they were set, so serialized output lists them in that order.
 */
package com.torrorex.galaxis.mvc;

import com.google.common.collect.Maps;
import com.torrorex.galaxis.StringUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class ResultModel extends LinkedHashMap<String, Object> implements Serializable {

    public static ResultModel newSuccess() {
        return new ResultModel().success(true);
    }

    public static ResultModel newSuccess(final Object data) {
        return new ResultModel().success(true).putData(data);
    }

    public static ResultModel newFail(final String errorMsg) {
        return new ResultModel().success(false).putMsg(errorMsg);
    }

    /**
     * 返回指定状态码
     */
    public static ResultModel newFail(final String errorMsg, String state) {
        // success(false) has already written the default state, so the caller's state overwrites
        // it here.
        return newFail(errorMsg).put("state", state);
    }

    public static ResultModel newFailActivity(final String data) {
        return new ResultModel().success(false).putData(data);
    }

    public static ResultModel newBootstrapPaginationData(final Pagination pagination, final Object data) {
        return new ResultModel().success(true).putTotal(pagination.getCount()).putRows(data);
    }

    /**
     * Unlike the Bootstrap variant, this sets no success or state key, so the map holds only total
     * and rows, and the declared return type is Object.
     */
    public static Object newEasyuiResult(final int total, final Object rows) {
        return new ResultModel().putTotal(total).putRows(rows);
    }

    public static ResultModel mobileReturnMap(boolean success, String message, Object data, String errCode) {
        return new ResultModel().putMobileReturnMap(success, message, data, errCode);
    }

    public static ResultModel mobileReturnMap(boolean success, String message, Object data) {
        return new ResultModel().putMobileReturnMap(success, message, data, null);
    }

    public static ResultModel mobileReturnError(String message, String errCode) {
        // Passes an empty map rather than null as data, so clients get a data object; the
        // two-argument mobileReturnMap does the same.
        return new ResultModel().putMobileReturnMap(false, message, Maps.newHashMap(), errCode);
    }

    public static ResultModel mobileReturnMap(boolean success, String message) {
        return new ResultModel().putMobileReturnMap(success, message, Maps.newHashMap(), null);
    }

    public static ResultModel resultMap(int status, String msg, Object data) {
        return new ResultModel().putBaseResultMap(status, msg, data);
    }

    public static ResultModel appReturnMap(int status, String msg, String errorMsg, Object data) {
        return new ResultModel().putAppReturnMap(status, msg, errorMsg, data);
    }

    public static ResultModel appReturnMap(int status, String msg) {
        return new ResultModel().putAppReturnMap(status, msg, null, null);
    }

    public static ResultModel appReturnMap(int status, String msg, Object data) {
        return new ResultModel().putAppReturnMap(status, msg, null, data);
    }

    public static ResultModel appReturnError(int status, String msg, String errorMsg) {
        return new ResultModel().putAppReturnMap(status, msg, errorMsg, null);
    }

    public static ResultModel appReturnOk() {
        return new ResultModel().putAppReturnMap(1, "请求成功", null, null);
    }

    public ResultModel putMsg(String msg) {
        return set("msg", msg);
    }

    public ResultModel putData(Object data) {
        return set("data", data);
    }

    public ResultModel putTotal(int total) {
        return set("total", total);
    }

    public ResultModel putRows(Object rows) {
        return set("rows", rows);
    }

    /**
     * State is set to M00000 whether success is true or false.
     */
    public ResultModel success(boolean success) {
        return set("success", success).set("state", "M00000");
    }

    public ResultModel set(String key, Object value) {
        put(key, value);
        return this;
    }

    /**
     * Returns this instead of the previous value that LinkedHashMap.put would give, so every set
     * and put can be chained but callers cannot learn what was replaced.
     */
    @Override
    public ResultModel put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    private ResultModel putMobileReturnMap(boolean success, String message, Object data, String errCode) {
        return set("success", success)
                .set("message", message)
                .set("data", data)
                .set("errCode", errCode);
    }

    private ResultModel putBaseResultMap(int status, String msg, Object data) {
        return set("status", status)
                .set("msg", msg)
                .set("data", data);
    }

    /**
     * Unlike putBaseResultMap, data is stored as null whenever StringUtils.isNullOrEmpty reports
     * it empty.
     */
    private ResultModel putAppReturnMap(int status, String msg, String errorMsg, Object data) {
        return set("status", status)
                .set("msg", msg)
                .set("data", StringUtils.isNullOrEmpty(data) ? null : data);
    }

    /**
     * 将结果中的Key复制一份加入ResultMap的data中返回
     *
     * @param resultModel
     * @param removeKey   是否去除status 和msg
     */
    public void putAppReturnMap(ResultModel resultModel, Boolean removeKey) {
        // Copies the argument's entries into a new map, optionally without status and msg, and
        // stores that copy under the argument's own data key; this map is left untouched. An
        // existing data entry is copied before it is replaced. Example: {status=1, msg=ok, id=7}
        // with removeKey true becomes {status=1, msg=ok, id=7, data={id=7}}.
        ResultModel resultMap = new ResultModel();
        if (null != resultModel && !resultModel.isEmpty()) {
            for (String key : resultModel.keySet()) {
                resultMap.put(key, resultModel.get(key));
            }
            if (removeKey) {
                resultMap.remove("status");
                resultMap.remove("msg");
            }
        }
        resultModel.put("data", resultMap);
    }

    public void putAppReturnMap(ResultModel resultModel) {
        putAppReturnMap(resultModel, true);
    }
}
