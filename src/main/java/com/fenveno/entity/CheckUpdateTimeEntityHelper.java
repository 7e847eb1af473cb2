/*
 * Keeps one shared helper for the database named by Constant.CHECKUPDATETIME_DB_NAME. Its tables
 * come either from the inherited versioned initEntityTable or from the local one, which deletes
 * the file and recreates a table for each schema.
 */
package com.fenveno.entity;

import com.fenveno.common.Constant;
import com.fenveno.common.Slog;

import java.io.File;
import java.io.IOException;

//自定义数据库帮助类
public class CheckUpdateTimeEntityHelper extends EntityHelper {

    private static CheckUpdateTimeEntityHelper _helper = null;

    public static CheckUpdateTimeEntityHelper inst() {
        if (_helper == null)
            _helper = new CheckUpdateTimeEntityHelper(Constant.DBPATH + "/" + Constant.CHECKUPDATETIME_DB_NAME, Constant.CONFIGPATH + "/" + Constant.CHECKUPDATETIME_XML_NAME);
        return _helper;
    }

    /**
     * The constructor is public, so code outside inst() can also make helpers on other paths.
     */
    public CheckUpdateTimeEntityHelper(String connStr, String configPath) {
        super(connStr, configPath);
    }

    /**
     * When isReset is true, a new helper replaces _helper and the versioned initEntityTable runs.
     * When it is false, nothing happens.
     */
    public void inst(boolean isReset, int version) {
        if (isReset) {
            _helper = new CheckUpdateTimeEntityHelper(Constant.DBPATH + "/" + Constant.CHECKUPDATETIME_DB_NAME, Constant.CONFIGPATH + "/" + Constant.CHECKUPDATETIME_XML_NAME);
            initEntityTable(version);
        }
    }

    public void close() {
        if (db != null)
            db.close();
    }


    //初始化本地仓库，建立数据库和表
    public boolean initEntityTable() {
        try {
            File dbDir = new File(Constant.DBPATH);
            if (!dbDir.exists()) //如果文件夹不存在
                dbDir.mkdirs(); //创建文件夹
            File dbFile = new File(connStr);
            // Deleting the file first means a rebuild loses every stored row. An IOException from
            // createNewFile is logged and the method returns false.
            if (dbFile.isFile()) {
                dbFile.delete(); //如果数据库已存在删除
            }
            dbFile.createNewFile(); //创建数据库
            for (EntitySchema es : _schemas.values()) {
                createTable(es);
            }
        } catch (IOException ex) {
            Slog.LogEx(ex); //记录异常
            return false;
        }
        return true;
    }


}
