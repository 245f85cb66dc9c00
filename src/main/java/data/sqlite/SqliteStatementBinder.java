/*
 * Adds SQLiteStatement execution to the program binder. It keeps a typed reference to the same
 * object, so binds and close go through the superclass while inserts and updates run through this
 * field.
 */
package data.sqlite;

import android.database.sqlite.SQLiteStatement;

import db.StatementBinder;

class SqliteStatementBinder extends SqliteProgramBinder implements StatementBinder {

    private final SQLiteStatement statement;

    SqliteStatementBinder(SQLiteStatement statement) {
        super(statement);
        this.statement = statement;
    }

    @Override
    public long executeInsert() {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete() {
        return statement.executeUpdateDelete();
    }
}
