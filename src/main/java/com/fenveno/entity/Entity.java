/*
 * Holds one local record as a string map of fields plus named lists of child entities. It also
 * tracks whether the record is new, loaded or changed.
 */
package com.fenveno.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//本地对象实体
public class Entity implements Serializable {
    public enum Status {
        Create,
        Retrieve,
        Updated
    }

    public enum Sync {
        Sync,
        Syncing,
        SyncError,
        UnSync,
        Synced
    }

    public enum CRUD {
        Create,
        Retrieve,
        Updated,
        Deleted
    }

    String PGUID = "";
    String GUID = "";
    public String name;
    boolean isSubmit;
    String errorMsg = "";
    Status biz_Status;

    Entity.Sync syncStatus;

    private Map<String, String> _fieldValue = new HashMap<>();
    Map<String, List<Entity>> childrens = new HashMap<>();
    CRUD CRUD_Status = CRUD.Create;

    boolean hasChildren() {
        return !(childrens == null || childrens.size() == 0);
    }

    List<String> getFields() {
        return new ArrayList<>(_fieldValue.keySet());
    }

    /**
     * Removes each listed key from the field map. Names that are not present are ignored.
     */
    void fillFields(List<String> fs) {
        for (String s : fs) {
            _fieldValue.remove(s);
        }
    }

    public void put(String k, String v) {
        _fieldValue.put(k, v);
        // A loaded record (Retrieve) becomes Updated on its first write, while Create stays
        // Create.
        if (CRUD_Status == CRUD.Retrieve)
            CRUD_Status = CRUD.Updated;
    }

    /**
     * Never returns null: a missing key gives "", so an absent field and an empty field look the
     * same.
     */
    public String get(String k) {
        String value = _fieldValue.get(k);
        if (value == null)
            value = "";
        return value;
    }

    void childrensAdd(String name, List<Entity> childrenList) {
        if (childrenList == null)
            return;
        // Each child's "pguid" is set to this entity's GUID at call time, so GUID needs to be set
        // before children are added. A child in Retrieve state also becomes Updated.
        for (Entity child : childrenList) {
            child.put("pguid", GUID);
        }
        childrens.put(name, childrenList);
    }

}
