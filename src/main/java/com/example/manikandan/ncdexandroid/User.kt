/*
 * Holds one user's identity, contact and expiry fields as plain mutable properties; callers pick a
 * constructor depending on whether they already have a numeric id.
 */
package com.example.manikandan.ncdexandroid

class User {
    /**
     * Stays 0 when the five-argument constructor is used.
     */
    var id: Int = 0
    var userid: String? = null
    var name: String? = null
    var mobile_no: String? = null
    var expiry_date: String? = null
    var email: String? = null

    constructor(userid: String, name: String, mobile_no: String, email: String, expiry_date: String) {
        this.userid = userid
        this.name = name
        this.mobile_no = mobile_no
        this.email = email
        this.expiry_date = expiry_date
    }

    constructor(id: Int, userid: String, name: String, mobile_no: String, email: String, expiry_date: String) {
        this.id = id
        this.userid = userid
        this.name = name
        this.mobile_no = mobile_no
        this.email = email
        this.expiry_date = expiry_date
    }
}
