/*
 * Checks group creation: an empty name is refused, while a name with three numbers, one of them no
 * user, succeeds. The test then expects the created callback, followed by one added callback per
 * real member in the order given. Last, it expects a member list in which the logged-in user is
 * owner and both members are participants, with the unknown number absent.
 */
package com.brivera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brivera.standin.ShadowBriveRaInterface;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GroupTest extends EngineTestBase {

    @Test
    public void groupCreatedWithTwoMembersListsThem() {
        logIn();
        ShadowBriveRaInterface.addUser(BOB, "Bob");
        ShadowBriveRaInterface.addUser(CAROL, "Carol");
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OPERATION_FAILED, moca.createGroup("", Arrays.asList(BOB, CAROL)));
        // The first number is no user: it can't be added.
        assertEquals(MOCA_STATUS_CODE.MOCA_STATUS_OK, moca.createGroup("Team", Arrays.asList("+15550000001", BOB, CAROL)));
        Object[] created = awaitCall("onCreatedGroup");
        // Index 1 is the success flag, 2 the new group's id used below, and 3 its name.
        assertEquals(true, created[1]);
        assertEquals("Team", created[3]);
        String gid = (String) created[2];
        assertArrayEquals(new Object[]{"onContactAddedToGroup", true, gid, BOB, null}, awaitCall("onContactAddedToGroup"));
        assertArrayEquals(new Object[]{"onContactAddedToGroup", true, gid, CAROL, null}, awaitCall("onContactAddedToGroup"));

        // Members are compared as a map of number to role, so their order in the returned list
        // does not matter.
        Map<String, MOCA_GROUP_ROLE> members = new HashMap<>();
        for (MOCA_GROUP_CONTACT c : moca.getContactsByGroupId(gid)) members.put(c.mobileNo, c.role);
        Map<String, MOCA_GROUP_ROLE> expected = new HashMap<>();
        expected.put(SELF, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_OWNER);
        expected.put(BOB, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
        expected.put(CAROL, MOCA_GROUP_ROLE.MOCA_GROUP_ROLE_PARTICIPANT);
        assertEquals(expected, members);
    }
}
