/*
 * Matches a contact's display text and stored first and last names against a query string, on top
 * of the base QueryObject match. The setters keep names lowercased and trimmed, so isEqual only
 * lowercases the query. It tries the base match, then both name concatenations, then a two-part
 * split of the query.
 */
package com.norleto.start.query;

public class QueryObjectContactName extends QueryObject {

    /**
     * Starts empty and stays empty when the constructor receives null, because both setters skip
     * null.
     */
    private String firstName = "";
    private String lastName = "";

    public QueryObjectContactName(int nType, CharSequence context, String firstName, String lastName) {
        super(nType, context);
        setFirstName(firstName);
        setLastName(lastName);
    }


    public String getFirstName() {
        return firstName;
    }


    public void setFirstName(String firstName) {
        if (firstName != null) {
            this.firstName = firstName.toLowerCase().trim();
        }
    }


    public String getLastName() {
        return lastName;
    }


    public void setLastName(String lastName) {
        if (lastName != null) {
            this.lastName = lastName.toLowerCase().trim();
        }
    }


    @Override
    public boolean isEqual(CharSequence queryContext) {
        boolean isFind = super.isEqual(queryContext);
        if (isFind) {
            return isFind;
        }
        // Example: firstName "san" and lastName "zhang". The query "zhangsan" misses "sanzhang"
        // here but hits the reversed "zhangsan" below.
        StringBuffer sepName = new StringBuffer();
        sepName.append(firstName);
        sepName.append(lastName);
        if (sepName.length() > 0) {
            isFind = sepName.toString().toLowerCase().contains(queryContext.toString().toLowerCase());
            if (isFind) {
                return isFind;
            }
            sepName = new StringBuffer();
            sepName.append(lastName);
            sepName.append(firstName);
            isFind = sepName.toString().contains(queryContext.toString().toLowerCase());
            if (isFind) {
                return isFind;
            }
        }

        // 输入中含有空格时，按两段分别匹配姓与名
        String[] queryArray = queryContext.toString().split("\\s+");
        if (queryArray.length > 1) {

            String queryLastName = queryArray[0].toLowerCase().trim();

            // The second part is everything after the first token's length, trimmed. For "Zhang
            // San" the parts are "zhang" and "san", so the test that the first name holds the
            // second part and the last name holds the first part succeeds.
            String queryFirstName = queryContext.subSequence(queryLastName.length(), queryContext.length()).toString()
                    .toLowerCase().trim();

            if (firstName.contains(queryLastName) && lastName.contains(queryFirstName)) {
                return true;
            }

            if (firstName.contains(queryFirstName) && lastName.contains(queryLastName)) {
                return true;
            }

            // These two tests accept both parts inside the same stored field, such as a query
            // split across a compound first name.
            if (firstName.contains(queryFirstName) && firstName.contains(queryLastName)) {
                return true;
            }
            if (lastName.contains(queryFirstName) && lastName.contains(queryLastName)) {
                return true;
            }
        }
        return isFind;
    }


}
