/*
 * Stand-in for the maker's logging library, which no registry serves. App, category, name and
 * level choose the java.util.logging logger; daily rolling, perm and the error flag are file
 * settings that java.util.logging has no place for, so they are taken and not used.
 */
package com.lingshou.ed.logger;

public class LoggerConfig {

    String app;
    String category;
    String name;
    LoggerLevel level;

    public void setApp(String app) {
        this.app = app;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(LoggerLevel level) {
        this.level = level;
    }

    public void setDaily(boolean daily) {
    }

    public void setPerm(boolean perm) {
    }

    public void setError(boolean error) {
    }
}
