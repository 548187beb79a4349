package jp.co.prirevia.primebook.contentprovider.database;

import java.util.Map;

public abstract class AbstractTable implements Table{


    public static final String KEY_ID = "_id";

    protected abstract String getTableName();


    protected abstract Map<String, Class<?>> getColumnMap();


    /**
     * Builds the CREATE TABLE statement: an autoincrement _id, every mapped column as NOT NULL,
     * then one UNIQUE constraint over the primary key columns, or over _id when there are none.
     */
    public String getGeneratingString(){
        StringBuilder builder = new StringBuilder("create table ");

        // Create a string builder to construct the primary key
        final StringBuilder keyBuilder = new StringBuilder();

        builder.append(getTableName()).append(" (_id integer primary key autoincrement, ");

        // Create elements for each column
        // If the column is part of the primary key then notify the keyBuilder.
        for( final Map.Entry<String, Class<?>> column : getColumnMap().entrySet()){
            // If the key contains a '.' then only the part after the last '.' is used.
            final String[] splitColumnName = column.getKey().split("\\.");
            final String columnName;
            // split never returns an empty array for a name without dots, so this branch only
            // covers names made of dots alone.
            if(splitColumnName.length==0){
                columnName = column.getKey();
            }else{
                columnName = splitColumnName[splitColumnName.length-1];
            }
            // append the column to the string
            builder.append(columnName).append(' ').append(DATABASE_TYPES.get(column.getValue()));

            // Tell the keybuilder
            if(isPrimaryKey(column.getKey())) {
                // Separates key columns with commas, e.g. book_id and category_id give "book_id,
                // category_id".
                if (keyBuilder.length()!=0){
                    keyBuilder.append(", ");
                }
                keyBuilder.append(columnName);
            }
            // The trailing ", " is always followed by the UNIQUE clause, so the statement never
            // ends in a dangling comma.
            builder.append(" NOT NULL, ");
        }

        if ( keyBuilder.length()!=0){

            builder
                    .append("UNIQUE (").append(keyBuilder).append("));");

        }else{
            builder.append("UNIQUE (_id));");
        }
        return builder.toString();
    }
}
