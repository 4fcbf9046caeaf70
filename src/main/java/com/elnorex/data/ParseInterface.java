package com.elnorex.data;

import com.parse.ParseObject;

import java.util.List;

public interface ParseInterface {
    /**
     * Receives the list of Parse objects from a finished query.
     */
    public void onComplete(List<ParseObject> objects);
}
