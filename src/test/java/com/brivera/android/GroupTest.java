package com.brivera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupTest extends EngineTestBase {

    @Test
    public void groupCreatedWithTwoMembersListsThem() {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.createGroup("Team", Arrays.asList(BOB, CAROL)));
        Object[] created = awaitCall("onCreatedGroup");
        System.out.println("CREATED " + Arrays.toString(created));
        String gid = (String) created[2];
        awaitCall("onContactAddedToGroup");
        awaitCall("onContactAddedToGroup");
        List<String> numbers = new ArrayList<>();
        for (MOCA_GROUP_CONTACT c : moca.getContactsByGroupId(gid)) {
            System.out.println("MEMBER " + c.mobileNo + " " + c.role);
            numbers.add(c.mobileNo);
        }
        assertTrue(numbers.toString(), numbers.containsAll(Arrays.asList(BOB, CAROL)));
    }
}
