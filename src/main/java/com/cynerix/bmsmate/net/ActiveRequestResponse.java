/*
 * Carries an activation type code and an expiration date as a plain bean, with getters, setters
 * and a toString for logs.
 */
package com.cynerix.bmsmate.net;

import java.sql.Date;

public class ActiveRequestResponse {
    private Integer activeType = 0xfffffffe;      // default -2
    private Date expirationTime;
    public Integer getActiveType() {
        return activeType;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public void setActiveType(Integer activeType) {
        this.activeType = activeType;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    @Override
    public String toString() {
        // The date prints through java.sql.Date's own toString, which gives year-month-day.
        return "ActiveRequestResponse{" +
                "type=" + activeType +
                ", date='" + expirationTime + '\'' +
                '}';
    }
}
