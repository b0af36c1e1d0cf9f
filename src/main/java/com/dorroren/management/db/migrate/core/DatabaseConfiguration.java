/*
 * Holds the driver class, URL, user and password for one database connection, fixed once in the
 * constructor. getDBProperties maps them to the keys db.url, db.user, db.pass and db.class,
 * toString shows them with the password masked, and prettyPrint writes them to standard output.
 */
package com.dorroren.management.db.migrate.core;

import com.dorroren.utils.StringUtils;

import java.util.Properties;

public class DatabaseConfiguration {
        
        public DatabaseConfiguration(String driverClass,
                        String dburl,
                        String dbuser,
                        String dbpassword)
        {
                this.driverClass=driverClass;
                this.dburl=dburl;
                this.dbuser=dbuser;
                this.dbpassword=dbpassword;
        }   
        
        public Properties getDBProperties()
    {
        // Properties is a Hashtable, which throws NullPointerException on a null value, so all
        // four settings must be non-null before this is called.
        Properties props=new Properties();		
        props.put("db.url",getDburl());
        props.put("db.user",getDbuser());
        props.put("db.pass",getDbpassword());
        props.put("db.class",getDriverClass());
        return props;
    }
        
            
        @Override
        public String toString() {
    		// A non-null password shows as four asterisks whatever its length, while a null one
    		// prints as null, so the text still tells whether a password was given.
    		return "DatabaseConfiguration [driverClass=" + driverClass + ", dburl=" + dburl + ", dbuser=" + dbuser + ", dbpassword=" + (dbpassword == null ? null : "****") + "]";
    	}
        
        public String getDriverClass() {
            return driverClass;
        }

        public String getDburl() {
            return dburl;
        }

        public String getDbuser() {
            return dbuser;
        }

        public String getDbpassword() {
            return dbpassword;
        }

        private final String driverClass;
        private final String dburl;
        private final String dbuser;
        private final String dbpassword;
        
        
        
        
    /**
     * Each value that StringUtils.isEmpty reports as empty is replaced with the marker *** MISSING
     * ***, so a gap in the settings stands out in the printed list.
     */
    public void prettyPrint() {
    	
    	System.out.println("Driver: "+(StringUtils.isEmpty(driverClass)?"*** MISSING ***":driverClass));
    	System.out.println("URL: "+(StringUtils.isEmpty(dburl)?"*** MISSING ***":dburl));
    	System.out.println("User: "+(StringUtils.isEmpty(dbuser)?"*** MISSING ***":dbuser));
    	System.out.println("Password: "+(StringUtils.isEmpty(dbpassword)?"*** MISSING ***":dbpassword));
    	
    	
    	
    }

    
}
