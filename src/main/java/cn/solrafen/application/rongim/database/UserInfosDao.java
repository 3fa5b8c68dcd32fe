/*
 * Maps UserInfos to the USER_INFOS table for greenDAO. The static methods create and drop the
 * table, bindValues turns an entity into statement parameters, and readKey and readEntity turn a
 * cursor row back into one. updateKeyAfterInsert and getKey tie the entity's id to the row id.
 * Column positions 0 to 4 are shared by Properties, the CREATE TABLE order and the cursor offsets,
 * and also by the bind indexes shifted by one, so all of these must change together.
 */
package cn.solrafen.application.rongim.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO 的 UserInfos DAO (表 USER_INFOS).
 * USERID 列唯一: insertOrReplace 同一 userid 时替换旧行, 所以按 userid 查询 unique() 只会有一条.
 */
public class UserInfosDao extends AbstractDao<UserInfos, Long> {

    public static final String TABLENAME = "USER_INFOS";

    /**
     * 实体属性, 用于 QueryBuilder 条件
     */
    public static class Properties {
        /**
         * Each ordinal equals the column's position in the CREATE TABLE statement, which
         * readEntity relies on through offset plus ordinal; true marks _id as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Userid = new Property(1, String.class, "userid", false, "USERID");
        public final static Property Username = new Property(2, String.class, "username", false, "USERNAME");
        public final static Property Portrait = new Property(3, String.class, "portrait", false, "PORTRAIT");
        public final static Property Status = new Property(4, String.class, "status", false, "STATUS");
    }

    public UserInfosDao(DaoConfig config) {
        super(config);
    }

    public UserInfosDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** 建表 */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Declaring _id as INTEGER PRIMARY KEY makes it an alias of SQLite's rowid, so an insert
        // with no id gets the next row id automatically.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_INFOS\" (" //
                + "\"_id\" INTEGER PRIMARY KEY ," // 0: id
                + "\"USERID\" TEXT UNIQUE ," // 1: userid
                + "\"USERNAME\" TEXT," // 2: username
                + "\"PORTRAIT\" TEXT," // 3: portrait
                + "\"STATUS\" TEXT);"); // 4: status
    }

    /** 删表 */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_INFOS\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserInfos entity) {
        // The statement is reused, so a field that is null on this entity would otherwise keep the
        // value bound for the previous entity instead of being NULL.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, one more than the column ordinal; for example, userid is
            // column 1 and binds at 2.
            stmt.bindLong(1, id);
        }
        String userid = entity.getUserid();
        if (userid != null) {
            stmt.bindString(2, userid);
        }
        String username = entity.getUsername();
        if (username != null) {
            stmt.bindString(3, username);
        }
        String portrait = entity.getPortrait();
        if (portrait != null) {
            stmt.bindString(4, portrait);
        }
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(5, status);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row: 0 for a plain query,
        // larger when other columns come first.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    protected UserInfos readEntity(Cursor cursor, int offset) {
        return new UserInfos(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected void readEntity(Cursor cursor, UserInfos entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUsername(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPortrait(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStatus(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(UserInfos entity, long rowId) {
        // Copies the SQLite row id into the entity, so that a later update or delete on the same
        // object finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(UserInfos entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
