/*
 * Holds one bank account entry that a BankDetails row displays.
 */
package com.example.manikandan.ncdexandroid

data class BankDataItems(var username: String, var bankName: String, var account_no: String, var ifsc_code: String, var description: String)
