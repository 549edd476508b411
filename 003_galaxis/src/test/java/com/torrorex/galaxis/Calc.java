package com.torrorex.galaxis;

import com.googlecode.jsonrpc4j.JsonRpcService;

/**
 * A caller's JSON-RPC service interface (public, so that the server may call it).
 */
@JsonRpcService("/rpc/calc")
public interface Calc {
    int add(int a, int b);
}
