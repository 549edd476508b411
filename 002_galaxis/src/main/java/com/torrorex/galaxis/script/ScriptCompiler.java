package com.torrorex.galaxis.script;

/**
 * The script compile client of ScriptCompileAutoConfiguration, kept on its client package path.
 */
public class ScriptCompiler {

    private final String client;

    public ScriptCompiler(String client) {
        this.client = client;
    }

    public String getClient() {
        return client;
    }
}
