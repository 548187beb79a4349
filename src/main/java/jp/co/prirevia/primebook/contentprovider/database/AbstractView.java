package jp.co.prirevia.primebook.contentprovider.database;

public abstract class AbstractView implements SqlElement{

    public static final String KEY_ID = "_id";

    /**
     * @return true to prevent the sql from throwing an error if the view already exists.
     */
    abstract protected boolean isIfNotExists();

    /**
     * @return true to make the view temporary.
     */
    abstract protected boolean isTemporary();

    /**
     * @return the name of the view to create.
     */
    abstract protected String getViewName();

    /**
     * @return the select statement from which this view is selecting
     */
    abstract protected String getSelectStatement();

    /**
     * This method creates the query that will create the view in the database
     * @return the query that will create the view in the database.
     */
    public String getGeneratingString() {
        // Produces e.g. "CREATE TEMP VIEW IF NOT EXISTS name AS SELECT ..."; each optional word is
        // added only when its flag is true.
        StringBuilder builder = new StringBuilder("CREATE ");

        if (isTemporary()){
            builder.append("TEMP ");
        }

        builder.append("VIEW ");

        if ((isIfNotExists())){

            builder.append("IF NOT EXISTS ");

        }
        builder.append( getViewName())
            .append(" AS ");

        // The select text is appended as is, so it must be a complete SELECT with no trailing
        // semicolon requirement.
        builder.append(getSelectStatement());

        return builder.toString();
    }
}
