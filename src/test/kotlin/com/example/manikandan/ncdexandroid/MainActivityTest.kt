package com.example.manikandan.ncdexandroid

import android.widget.EditText
import com.example.manikandan.ncdexandroid.AppTestSupport.launch
import com.example.manikandan.ncdexandroid.AppTestSupport.newDevice
import com.example.manikandan.ncdexandroid.AppTestSupport.registeredUser
import com.example.manikandan.ncdexandroid.AppTestSupport.started
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun knownDeviceIsStoredAndOpensMainframe() {
        newDevice("j1-known")
        val user = registeredUser("j1-known", "Known User")
        val activity = launch(MainActivity::class.java).get()
        started(activity, Mainframe::class.java)
        val row = UserDBHelper(activity, null).getUser(1)
        row.moveToFirst()
        assertEquals(user.getString("UserEmail"), row.getString(4))
    }

    @Test
    fun newDeviceShowsTheRegistrationForm() {
        newDevice("j1-new")
        val activity = launch(MainActivity::class.java).get()
        assertNotNull(activity.findViewById<EditText>(R.id.name))
    }
}
