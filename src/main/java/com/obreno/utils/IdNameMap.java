/*
 * Maps integer ids to names; getNamesForIds returns the stored names whose ids appear in the list,
 * in the map's iteration order rather than the list's.
 */
package com.obreno.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Мап с информацией по заданным id*/


public class IdNameMap {

    private HashMap<Integer, String> idNames = new HashMap<>();

    public ArrayList<String> getNamesForIds(ArrayList<Integer> ids)
    {
        ArrayList<String> result = new ArrayList<>();

        for(int id : idNames.keySet())
                if(ids.contains(id))
                    result.add(idNames.get(id));

        return result;
    }

    public void putName(int id, String value)
    {
        idNames.put(id, value);
    }
}
