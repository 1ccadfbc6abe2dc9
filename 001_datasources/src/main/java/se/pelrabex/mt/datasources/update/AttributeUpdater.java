/*
 * Moves attribute settings out of per-kind tables into shared typed columns of ATTR_COMMON. It
 * then adds a foreign key from ATTR_TREE_CHOICE to ATTR_COMMON and drops the old tables. run opens
 * one Statement, kept in the stat field and shared by every step. Each update method describes one
 * source table with three parallel arrays (column types, old column names, new column names) and
 * passes them to updateAttributes. updateAttributes reads every row, copies each value by type
 * through getValue and setValue, and writes it with a prepared UPDATE keyed on ID, committing once
 * per table. The rs field holds the result set that is open at the moment, so checkInterrupted can
 * close it when the updater reports an interruption.
 */
package se.pelrabex.mt.datasources.update;

import java.io.BufferedReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Vector;

public class AttributeUpdater {

    /**
     * Asked whether the run should stop, once every tenth copied row, through checkInterrupted.
     */
    private DerbyDatabaseUpdater updater;
    private Connection connection;
    private UpdateProgressBar progressBar;
    /**
     * Created in run and reused by every step for queries, the constraint and the batch drop;
     * closed at the end of run or by checkInterrupted.
     */
    private Statement stat;
    /**
     * The result set currently open on stat, kept as a field so checkInterrupted can close it
     * before aborting.
     */
    private ResultSet rs;

    public AttributeUpdater(DerbyDatabaseUpdater updater,
                            Connection connection, UpdateProgressBar progressBar) {
        this.updater = updater;
        this.connection = connection;
        this.progressBar = progressBar;
    }

    /**
     * Steps run strictly in sequence and any exception propagates at once, so later tables are
     * neither copied nor dropped and stat.close below is not reached.
     */
    public void run() throws Exception {
        stat = connection.createStatement();
        this.updateABool();
        this.updateAuthList();
        this.updateBevel();
        this.updateBool();
        this.updateComboBox();
        this.updateCheckBoxList();
        this.updateDate();
        this.updateEmail();
        this.updateExtData();
        this.updateFEmail();
        this.updateFile();
        this.updateImage();
        this.updateLabel();
        this.updateMap();
        this.updateNumber();
        this.updateObject();
        this.updatePerson();
        this.updatePUnit();
        this.updateRadioGroup();
        this.updateRadioButtonList();
        this.updateMValue();
        this.updateShowValue();
        this.updateSImage();
        this.updateTextField();
        this.updateTextArea();
        this.updateTime();
        this.updateTree();
        this.updateUnit();
        // Runs only after every copy. When the key is added, each TREE value already in
        // ATTR_TREE_CHOICE must match an ATTR_COMMON ID, otherwise the ALTER fails and run stops
        // before any table is dropped.
        this.restoreConstraints();
        // Must come last: once the tables are dropped, the old columns the copy steps select from
        // no longer exist.
        this.dropTables();
        stat.close();
    }

    private void updateABool() throws Exception {
        // Position i in the three arrays belongs together: the type, the old column in the source
        // table and the ATTR_COMMON column it goes to. Here ATTR_ABOOL.DEF_VALUE is copied into
        // BOOL_FIELD1 as a SMALLINT.
        this.updateAttributes("ATTR_ABOOL",
            new DataType[]{DataType.BOOLEAN}, new String[]{"DEF_VALUE"},
            new String[]{"BOOL_FIELD1"}, "Anonymous checkbox");
    }

    private void updateAuthList() throws Exception {
        this.updateAttributes("ATTR_AUTH_LIST",
            new DataType[]{DataType.BOOLEAN, DataType.BOOLEAN,
                DataType.STRING},
            new String[]{"NOT_NULL", "ROLE_CONNECT", "ROOT_LEVEL"},
            new String[]{"BOOL_FIELD1", "BOOL_FIELD2", "STRING_FIELD1"},
            "Authorization list");
    }

    private void updateBevel() throws Exception {
        // Old column names are pasted into the SELECT verbatim, so STYLE is passed with its double
        // quotes and Derby reads it as a delimited identifier.
        this.updateAttributes("ATTR_BEVEL",
            new DataType[]{DataType.STRING, DataType.STRING},
            new String[]{"SHAPE", "\"STYLE\""},
            new String[]{"STRING_FIELD1", "STRING_FIELD2"}, "Bevel");
    }

    private void updateBool() throws Exception {
        this.updateAttributes("ATTR_BOOL",
            new DataType[]{DataType.BOOLEAN, DataType.BOOLEAN},
            new String[]{"DEF_VALUE", "SECRET"},
            new String[]{"BOOL_FIELD1", "BOOL_FIELD2"}, "Checkbox");
    }

    private void updateComboBox() throws Exception {
        this.updateAttributes("ATTR_CB",
            new DataType[]{DataType.BOOLEAN,
                DataType.INT, DataType.BOOLEAN},
            new String[]{"NOT_NULL", "DD_COUNT", "NO_VALS_RPT"},
            new String[]{"BOOL_FIELD1", "INT_FIELD1", "BOOL_FIELD2"},
            "Combobox");
    }

    private void updateCheckBoxList() throws Exception {
        this.updateAttributes("ATTR_CLB",
            new DataType[]{DataType.BOOLEAN,
                DataType.INT},
            new String[]{"NOT_NULL", "COLUMN_COUNT"},
            new String[]{"BOOL_FIELD1", "INT_FIELD1"}, "Checkbox list");
    }

    private void updateDate() throws Exception {
        // TIMESTAMP values are read with getTimestamp and written with setTimestamp, so the three
        // DATE_FIELD columns receive the full timestamp of each old value.
        this.updateAttributes("ATTR_DATE",
            new DataType[]{DataType.BOOLEAN,
                DataType.STRING,
                DataType.TIMESTAMP,
                DataType.STRING,
                DataType.TIMESTAMP,
                DataType.STRING,
                DataType.TIMESTAMP},
            new String[]{"NOT_NULL",
                "DEF_TYPE",
                "DEF_VALUE",
                "MIN_TYPE",
                "MIN_VALUE",
                "MAX_TYPE",
                "MAX_VALUE"},
            new String[]{"BOOL_FIELD1",
                "STRING_FIELD1",
                "DATE_FIELD1",
                "STRING_FIELD2",
                "DATE_FIELD2",
                "STRING_FIELD3",
                "DATE_FIELD3"},
            "Date");
    }

    private void updateEmail() throws Exception {
        // BODY is TEXT, so like STRING it goes through getString and setString and is trimmed.
        // DEF_ATTR_ID is copied as a long into the FK_DEF_ATTR column.
        this.updateAttributes("ATTR_EMAIL",
            new DataType[]{DataType.BOOLEAN,
                DataType.STRING,
                DataType.STRING,
                DataType.STRING,
                DataType.TEXT,
                DataType.BIGINT,
                DataType.BIGINT},
            new String[]{"NOT_NULL",
                "SENDER_NAME",
                "SENDER_ADDRESS",
                "SUBJECT",
                "BODY",
                "REPORT_ID",
                "DEF_ATTR_ID"},
            new String[]{"BOOL_FIELD1",
                "STRING_FIELD1",
                "STRING_FIELD2",
                "STRING_FIELD3",
                "TEXT_FIELD1",
                "BIGINT_FIELD1",
                "FK_DEF_ATTR"},
            "Date");
    }

    private void updateExtData() throws Exception {
        this.updateAttributes("ATTR_EXTDATA",
            new DataType[]{DataType.BIGINT,
                DataType.STRING,
                DataType.STRING},
            new String[]{"KEY_ATTR_ID", "URL", "DATASOURCE"},
            new String[]{"FK_KEY_ATTR", "STRING_FIELD1", "STRING_FIELD2"},
            "External data");
    }

    private void updateFEmail() throws Exception {
        this.updateAttributes("ATTR_FEMAIL",
            new DataType[]{DataType.BOOLEAN}, new String[]{"NOT_NULL"},
            new String[]{"BOOL_FIELD1"}, "Feedback");
    }

    private void updateFile() throws Exception {
        this.updateAttributes("ATTR_FILE",
            new DataType[]{DataType.BOOLEAN, DataType.STRING,
                DataType.TEXT},
            new String[]{"NOT_NULL", "DIALOG_TYPE", "FILE_FILTER"},
            new String[]{"BOOL_FIELD1", "STRING_FIELD1", "TEXT_FIELD1"},
            "File");
    }

    private void updateImage() throws Exception {
        this.updateAttributes("ATTR_IMAGE",
            new DataType[]{DataType.BOOLEAN}, new String[]{"NOT_NULL"},
            new String[]{"BOOL_FIELD1"}, "Image");
    }

    private void updateLabel() throws Exception {
        this.updateAttributes("ATTR_LABEL",
            new DataType[]{DataType.BOOLEAN,
                DataType.STRING,
                DataType.INT,
                DataType.INT,
                DataType.STRING,
                DataType.STRING,
                DataType.STRING,
                DataType.STRING,
                DataType.STRING},
            new String[]{"IS_LINK",
                "LINK_TEXT",
                "FONT_SIZE",
                "FONT_STYLE",
                "FONT_NAME",
                "FONT_COLOR",
                "SHADOW_POS",
                "SHADOW_SIZE",
                "SHADOW_COLOR"},
            new String[]{"BOOL_FIELD1",
                "STRING_FIELD1",
                "INT_FIELD1",
                "INT_FIELD2",
                "STRING_FIELD2",
                "STRING_FIELD3",
                "STRING_FIELD4",
                "STRING_FIELD5",
                "STRING_FIELD6"},
            "Label");
    }

    private void updateMap() throws Exception {
        this.updateAttributes("ATTR_MAP",
            new DataType[]{DataType.BOOLEAN, DataType.BIGINT},
            new String[]{"NOT_NULL", "MAP_ID"},
            new String[]{"BOOL_FIELD1", "BIGINT_FIELD1"}, "Map");
    }

    private void updateNumber() throws Exception {
        // FLOAT values go through getFloat and setFloat. FK_USER_LIST keeps the same column name
        // on both sides of the copy.
        this.updateAttributes("ATTR_NUMBER",
            new DataType[]{DataType.BOOLEAN,
                DataType.FLOAT,
                DataType.FLOAT,
                DataType.FLOAT,
                DataType.INT,
                DataType.BOOLEAN,
                DataType.STRING,
                DataType.BIGINT},
            new String[]{"NOT_NULL",
                "DEF_VALUE",
                "MIN_VALUE",
                "MAX_VALUE",
                "DECIMAL_COUNT",
                "IS_CALC",
                "CALC_EXP",
                "FK_USER_LIST"},
            new String[]{"BOOL_FIELD1",
                "FLOAT_FIELD1",
                "FLOAT_FIELD2",
                "FLOAT_FIELD3",
                "INT_FIELD1",
                "BOOL_FIELD2",
                "STRING_FIELD1",
                "FK_USER_LIST"},
            "Number");
    }

    private void updateObject() throws Exception {
        this.updateAttributes("ATTR_OBJ",
            new DataType[]{DataType.BOOLEAN,
                DataType.BIGINT,
                DataType.BIGINT},
            new String[]{"NOT_NULL", "TYPE_ID", "PROP_ID"},
            new String[]{"BOOL_FIELD1", "BIGINT_FIELD1", "BIGINT_FIELD2"},
            "Object");
    }

    private void updatePerson() throws Exception {
        this.updateAttributes("ATTR_PERSON",
            new DataType[]{DataType.BOOLEAN, DataType.STRING,
                DataType.STRING, DataType.STRING},
            new String[]{"NOT_NULL",
                "ROOT_LEVEL",
                "DEF_VALUE_TYPE",
                "DEF_VALUE"},
            new String[]{"BOOL_FIELD1",
                "STRING_FIELD1",
                "STRING_FIELD2",
                "STRING_FIELD3"},
            "Person");
    }

    private void updatePUnit() throws Exception {
        this.updateAttributes("ATTR_PUNIT",
            new DataType[]{DataType.BOOLEAN, DataType.BOOLEAN,
                DataType.BOOLEAN},
            new String[]{"NOT_NULL", "FULL_PATH", "SELECT_ALL"},
            new String[]{"BOOL_FIELD1", "BOOL_FIELD2", "BOOL_FIELD3"},
            "Physical unit");
    }

    private void updateRadioGroup() throws Exception {
        this.updateAttributes("ATTR_RG",
            new DataType[]{DataType.BOOLEAN,
                DataType.INT,
                DataType.BOOLEAN,
                DataType.BOOLEAN},
            new String[]{"NOT_NULL",
                "COL_COUNT",
                "SHOW_CAPTION",
                "SHOW_BORDER"},
            new String[]{"BOOL_FIELD1",
                "INT_FIELD1",
                "BOOL_FIELD2",
                "BOOL_FIELD3"},
            "Radio group");
    }

    private void updateRadioButtonList() throws Exception {
        this.updateAttributes("ATTR_RLB",
            new DataType[]{DataType.BOOLEAN,
                DataType.INT},
            new String[]{"NOT_NULL", "COL_COUNT"},
            new String[]{"BOOL_FIELD1", "INT_FIELD1"}, "Radiobutton list");
    }

    private void updateMValue() throws Exception {
        // The arrays may list columns in any order as long as they stay aligned. Here the BIGINT
        // source id comes first and lands in FK_SRC_ATTR.
        this.updateAttributes("ATTR_SHOW_MULTILINE_VALUE",
            new DataType[]{DataType.BIGINT, DataType.BOOLEAN},
            new String[]{"SOURCE_ATTRIBUTE", "SHOW_FULL_PATH"},
            new String[]{"FK_SRC_ATTR", "BOOL_FIELD1"}, "Show multi-line");
    }

    private void updateShowValue() throws Exception {
        this.updateAttributes("ATTR_SHOW_VALUE",
            new DataType[]{DataType.STRING,
                DataType.INT,
                DataType.BIGINT},
            new String[]{"STATIC_TYPE", "PROP_ID", "SOURCE_ATTRIBUTE"},
            new String[]{"STRING_FIELD1",
                "INT_FIELD1",
                "FK_SRC_ATTR"},
            "Show value");
    }

    private void updateSImage() throws Exception {
        // The only CLOB copy. getValue reads the image data fully into memory and setValue writes
        // it back through setClob.
        this.updateAttributes("ATTR_SIMAGE",
            new DataType[]{DataType.BOOLEAN, DataType.CLOB},
            new String[]{"STRETCHED", "IMAGE_DATA"},
            new String[]{"BOOL_FIELD1", "CLOB_FIELD1"}, "Static image");
    }

    private void updateTextField() throws Exception {
        this.updateAttributes("ATTR_STRING",
            new DataType[]{DataType.BOOLEAN,
                DataType.STRING,
                DataType.INT,
                DataType.STRING},
            new String[]{"NOT_NULL", "DEF_VALUE", "MAX_LENGTH", "MASK"},
            new String[]{"BOOL_FIELD1",
                "STRING_FIELD1",
                "INT_FIELD1",
                "STRING_FIELD2"},
            "Text field");
    }

    private void updateTextArea() throws Exception {
        this.updateAttributes("ATTR_TEXT",
            new DataType[]{DataType.BOOLEAN, DataType.TEXT,
                DataType.INT},
            new String[]{"NOT_NULL", "DEF_VALUE", "MAX_LENGTH"},
            new String[]{"BOOL_FIELD1", "TEXT_FIELD1", "INT_FIELD1"},
            "Text area");
    }

    private void updateTime() throws Exception {
        this.updateAttributes("ATTR_TIME",
            new DataType[]{DataType.BOOLEAN, DataType.TIMESTAMP,
                DataType.TIMESTAMP, DataType.TIMESTAMP},
            new String[]{"NOT_NULL", "DEF_VALUE", "MIN_VALUE", "MAX_VALUE"},
            new String[]{"BOOL_FIELD1",
                "DATE_FIELD1",
                "DATE_FIELD2",
                "DATE_FIELD3"},
            "Time");
    }

    private void updateTree() throws Exception {
        this.updateAttributes("ATTR_TREE",
            new DataType[]{DataType.BOOLEAN, DataType.BOOLEAN},
            new String[]{"NOT_NULL", "SINGLE_SELECT"},
            new String[]{"BOOL_FIELD1", "BOOL_FIELD2"}, "Tree");
    }

    private void updateUnit() throws Exception {
        this.updateAttributes("ATTR_UNIT",
            new DataType[]{DataType.BOOLEAN,
                DataType.STRING,
                DataType.BOOLEAN,
                DataType.STRING,
                DataType.STRING},
            new String[]{"NOT_NULL",
                "ROOT_LEVEL",
                "FULL_PATH",
                "DEF_VALUE_TYPE",
                "DEF_VALUE"},
            new String[]{"BOOL_FIELD1",
                "STRING_FIELD1",
                "BOOL_FIELD2",
                "STRING_FIELD2",
                "STRING_FIELD3"},
            "Unit");
    }

    /**
     * Copies the listed columns of every row in attrTable onto the ATTR_COMMON row with the same
     * ID. progressName only labels the progress text.
     */
    private void updateAttributes(String attrTable, DataType[] types,
                                  String[] oldFields, String[] newFields,
                                  String progressName) throws Exception {
        // The arrays are indexed in parallel below, so a length mismatch would misalign columns
        // and types or run past an array end.
        if (oldFields.length != newFields.length || oldFields.length != types.length) {
            throw new IllegalArgumentException("types, oldFields and newFields must have the same length.");
        }
        // Counted once before the copy and used only in the progress text, e.g. "Checkbox
        // structure (3 of 12)".
        rs = stat.executeQuery("SELECT COUNT(*) FROM " + attrTable);
        rs.next();
        long count = rs.getLong(1);
        rs.close();

        // Build query statement
        String query = "SELECT ID, ";
        // For oldFields {DEF_VALUE, SECRET} and ATTR_BOOL this builds "SELECT ID, DEF_VALUE,
        // SECRET  FROM ATTR_BOOL". ID is column 1, so old field i is read from column i+2.
        for (int i = 0; i < oldFields.length; i++) {
            query += oldFields[i];
            query += (i < oldFields.length - 1 ? ", " : " ");
        }
        query += " FROM " + attrTable;

        // Build update statement
        String update = "UPDATE ATTR_COMMON SET ";
        // For newFields {BOOL_FIELD1, BOOL_FIELD2} this builds "UPDATE ATTR_COMMON SET
        // BOOL_FIELD1=?, BOOL_FIELD2=? WHERE ID=?". Parameters 1 to n are values and n+1 is the
        // ID.
        for (int i = 0; i < newFields.length; i++) {
            update += newFields[i] + "=?";
            update += (i < newFields.length - 1 ? ", " : " ");
        }
        update += "WHERE ID=?";
        PreparedStatement ps = connection.prepareStatement(update);
        // Do the update in a transaction
        boolean auto = connection.getAutoCommit();
        connection.setAutoCommit(false);
        // Replaces the count result set in the shared rs field, which is what checkInterrupted
        // closes.
        rs = stat.executeQuery(query);
        int current = 1;
        while (rs.next()) {
            // Check for interruptions every 10th operation
            if (current%10 == 0) {
                this.checkInterrupted();
            }
            // The post-increment shows 1 for the first row and leaves current one ahead for the
            // next row's interruption test.
            progressBar.setProgressText(progressName + " structure ("+ (current++) + " of " + count + ")");
            long id = rs.getLong(1);
            Object[] newValues = new Object[newFields.length];
            boolean[] wasNull = new boolean[newFields.length];
            // wasNull describes only the most recent getter call, so it is recorded right after
            // each read. Primitive getters return 0 for SQL NULL, and without the flag a NULL
            // would be copied as 0.
            for (int i = 0; i < newValues.length; i++) {
                newValues[i] = this.getValue(rs, i+2, types[i]);
                wasNull[i] = rs.wasNull();
            }
            // Parameter i+1 of the UPDATE matches result column i+2 and type i, so both loops rely
            // on the same array order.
            for (int i = 0; i < newValues.length; i++) {
                if (wasNull[i]) {
                    this.setNull(ps, i + 1, types[i]);
                } else {
                    this.setValue(ps, i + 1, types[i], newValues[i]);
                }
            }
            // Set the ID as the last parameter
            ps.setLong(newValues.length + 1, id);
            // Do the update
            ps.executeUpdate();
        }
        ps.close();
        rs.close();
        connection.commit();
        connection.setAutoCommit(auto);
    }

    /**
     * Returns boxed values whose classes setValue casts back: BOOLEAN as Short from the SMALLINT
     * column, INT as Integer, BIGINT as Long, FLOAT as Float, STRING and TEXT as String, CLOB as a
     * Reader.
     */
    private Object getValue(ResultSet rs, int paramIndex,
                            DataType type) throws Exception {
        switch (type) {
            case STRING:
            case TEXT:
                return rs.getString(paramIndex);
            case CLOB:
                Clob clob = rs.getClob(paramIndex);
                if (clob == null) {
                    return null;
                }
                // Reads the CLOB in 1024-character chunks into a buffer and returns a StringReader
                // over the copy. The value passed to setClob therefore no longer depends on the
                // source Clob or its row.
                BufferedReader reader = new BufferedReader(clob.getCharacterStream());
                char[] charBuf = new char[1024];
                StringBuffer buf = new StringBuffer();
                int len = -1;
                while ((len = reader.read(charBuf)) != -1) {
                    buf.append(charBuf, 0, len);
                }
                reader.close();
                return new StringReader(buf.toString());
            case BOOLEAN:
                return rs.getShort(paramIndex);
            case TIMESTAMP:
                return rs.getTimestamp(paramIndex);
            case INT:
                return rs.getInt(paramIndex);
            case BIGINT:
                return rs.getLong(paramIndex);
            case FLOAT:
                return rs.getFloat(paramIndex);
            default:
                throw new RuntimeException("Should not get here!");
        }
    }

    /**
     * Called only for non-null reads, because unboxing a null Short, Integer, Long or Float here
     * would throw. Null values go through setNull instead.
     */
    private void setValue(PreparedStatement ps, int paramIndex,
                          DataType type, Object object) throws Exception{
        switch (type) {
            case STRING:
            case TEXT:
                // STRING and TEXT values lose leading and trailing whitespace on copy, e.g. "  Red
                // " becomes "Red".
                String value = (object == null ? null : ((String)object).trim());
                ps.setString(paramIndex, value);
                break;
            case CLOB:
                ps.setClob(paramIndex, (Reader) object);
                break;
            case BOOLEAN:
                ps.setShort(paramIndex, (Short) object);
                break;
            case TIMESTAMP:
                ps.setTimestamp(paramIndex, (Timestamp) object);
                break;
            case INT:
                ps.setInt(paramIndex, (Integer) object);
                break;
            case BIGINT:
                ps.setLong(paramIndex, (Long) object);
                break;
            case FLOAT:
                ps.setFloat(paramIndex, (Float) object);
                break;
        }
    }

    /**
     * Uses the java.sql.Types code stored on the enum constant, e.g. BOOLEAN yields SMALLINT and
     * TEXT yields LONGVARCHAR.
     */
    private void setNull(PreparedStatement ps, int paramIndex, DataType type) throws Exception {
        ps.setNull(paramIndex, type.getSqlType());
    }

    /**
     * Executes each statement in the list on the shared stat, one at a time. Currently this adds
     * the single foreign key from ATTR_TREE_CHOICE.TREE to ATTR_COMMON with cascading delete.
     */
    private void restoreConstraints() throws Exception {
        this.progressBar.setProgressText("Restoring attribute constraints...");
        List<String> constraints = new Vector<String>();
        constraints.add("ALTER TABLE ATTR_TREE_CHOICE "
            + "ADD CONSTRAINT FK_ATTR_TREE_CHOICE_ATTR_COMMON "
            + "FOREIGN KEY (TREE) REFERENCES ATTR_COMMON (ID) ON DELETE CASCADE");
        for (String sql : constraints) {
            this.stat.execute(sql);
        }
    }

    /**
     * All DROP TABLE statements go into one batch on the shared stat. The batch is cleared before
     * and after so no statement is left over for another step.
     */
    private void dropTables() throws Exception{
        this.progressBar.setProgressText("Dropping attribute tables...");
        String[] tables = {"ATTR_ABOOL", "ATTR_AUTH_LIST",
            "ATTR_BEVEL", "ATTR_BOOL", "ATTR_CB", "ATTR_CLB",
            "ATTR_DATE", "ATTR_EMAIL", "ATTR_EXTDATA", "ATTR_FEMAIL",
            "ATTR_FILE", "ATTR_IMAGE", "ATTR_LABEL", "ATTR_MAP",
            "ATTR_NUMBER", "ATTR_OBJ", "ATTR_PERSON", "ATTR_PUNIT",
            "ATTR_RG", "ATTR_RLB", "ATTR_SHOW_MULTILINE_VALUE",
            "ATTR_SHOW_VALUE", "ATTR_SIMAGE", "ATTR_STRING", "ATTR_TEXT",
            "ATTR_TIME", "ATTR_TREE", "ATTR_UNIT", "ATTR_USERNAME"};
        stat.clearBatch();
        for (String table : tables) {
            stat.addBatch("DROP TABLE " + table);
        }
        // Runs the batch in list order. A failing DROP, such as a missing table, makes
        // executeBatch throw, so run stops before stat is closed.
        stat.executeBatch();
        stat.clearBatch();
    }

    /**
     * Aborts the copy when the updater reports an interruption. It closes the shared statement and
     * result set, then throws InterruptedException, which leaves updateAttributes and run before
     * the commit.
     */
    private void checkInterrupted() throws Exception {
        if (this.updater.isInterrupted()) {
            if (stat != null) {
                stat.close();
            }
            if (rs != null) {
                rs.close();
            }
            throw new InterruptedException();
        }
    }

    /**
     * Each kind of column value maps to a java.sql.Types code that setNull uses. getValue and
     * setValue switch on the constant itself to choose the typed getter and setter.
     */
    private enum DataType {
        STRING(Types.VARCHAR),
        /**
         * Boolean settings are stored as SMALLINT, so they travel through the copy as Short values
         * and are never converted to Java booleans.
         */
        BOOLEAN(Types.SMALLINT),
        TIMESTAMP(Types.TIMESTAMP),
        INT(Types.INTEGER),
        /**
         * Declared as LONGVARCHAR for null writes, but non-null TEXT values are read and written
         * with getString and setString like STRING.
         */
        TEXT(Types.LONGVARCHAR),
        BIGINT(Types.BIGINT),
        FLOAT(Types.FLOAT),
        CLOB(Types.CLOB);

        private int sqlType;

        private DataType(int sqlType) {
            this.sqlType = sqlType;
        }

        public int getSqlType() {
            return this.sqlType;
        }
    }

}
