/*
 * Plain holder with public fields: a table name plus three lists that start empty and are filled
 * by callers.
 */
package com.fenveno.entity;

import java.util.ArrayList;
import java.util.List;

//表结构：表名、字段、主键和子表，由EntityHelper从XML读入
public class EntitySchema {
    public String entityName;
    public List<String> fields = new ArrayList<String>();
    public List<String> keys = new ArrayList<String>();
    public List<String> childrens = new ArrayList<String>();
}
