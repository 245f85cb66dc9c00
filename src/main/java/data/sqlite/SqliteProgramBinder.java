/*
 * Adapts an Android SQLiteProgram to the ProgramBinder interface, passing each bind and close call
 * unchanged to the wrapped program. Indexes are not adjusted, so callers must use SQLite's 1-based
 * parameter numbering.
 */
package data.sqlite;

import android.database.sqlite.SQLiteProgram;

import db.ProgramBinder;

class SqliteProgramBinder implements ProgramBinder {

    /**
     * close() closes this program, so nothing bound here may be used after the binder is closed.
     */
    private final SQLiteProgram program;

    SqliteProgramBinder(SQLiteProgram program) {
        this.program = program;
    }

    @Override
    public void bindNull(int index) {
        program.bindNull(index);
    }

    @Override
    public void bindString(int index, String value) {
        program.bindString(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        program.bindDouble(index, value);
    }

    @Override
    public void bindLong(int index, long value) {
        program.bindLong(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        program.bindBlob(index, value);
    }

    @Override
    public void close() {
        program.close();
    }
}
