/*
 * Checks the message-type registry reached through TipcSvc. A type is found by its number or its
 * name as the same object, and createMt refuses a number or a name already taken. Defaults set on
 * a type are copied into messages created from it, and out-of-range settings are rejected without
 * changing the type. Each test uses its own numbers and names, so none collides with a type that
 * another test registered.
 */
package com.evtera;

import static org.junit.Assert.*;

import org.junit.Test;

public class TipcMtImplTest {

    @Test
    public void standardAndNewTypesAreFoundByNumberAndName() throws Exception {
	// Looking up by name and by constant must return the very same instance (assertSame), not an
	// equal copy.
	TipcMt info = TipcSvc.lookupMt("info");
	assertSame(info, TipcSvc.lookupMt(TipcMt.INFO));
	// createMsg by number gives a message whose type reports that same number.
	assertEquals(TipcMt.INFO, TipcSvc.createMsg(TipcMt.INFO).getType().getNum());
	assertEquals("gmd_ack", TipcSvc.lookupMt(TipcMt.GMD_ACK).getName());
	// Two constants of one number name one type.
	assertSame(TipcSvc.lookupMt(TipcMt.MON_EXT_POLL_CALL), TipcSvc.lookupMt("mon_client_ext_poll_call"));

	// The grammar is kept as given, and number 7001 and name "test_order" both then lead to this
	// one object.
	TipcMt mt = TipcSvc.createMt("test_order", 7001, "str int4");
	assertSame(mt, TipcSvc.lookupMt(7001));
	assertSame(mt, TipcSvc.lookupMt("test_order"));
	assertEquals("str int4", mt.getGrammar());
	// An unregistered number gives null from both lookupMt and createMsg rather than an exception.
	assertNull(TipcSvc.lookupMt(7999));
	assertNull(TipcSvc.createMsg(7999));
    }

    @Test
    public void takenNumbersAndNamesAreRefused() throws Exception {
	// This first registration takes both the number 7002 and the name test_taken.
	TipcSvc.createMt("test_taken", 7002, "");
	try {
	    // Same number under a new name is refused.
	    TipcSvc.createMt("test_other", 7002, "");
	    fail();
	} catch (TipcAlreadyExistsException e) {
	}
	try {
	    // Same name under a new number is refused.
	    TipcSvc.createMt("test_taken", 7003, "");
	    fail();
	} catch (TipcAlreadyExistsException e) {
	}
	// The refused createMt registered nothing under 7003.
	assertNull(TipcSvc.lookupMt(7003));
    }

    @Test
    public void typeDefaultsAreValidated() throws Exception {
	TipcMt mt = TipcSvc.createMt("test_defaults", 7004, "");
	mt.setDeliveryMode(TipcMt.DELIVERY_ORDERED);
	mt.setLbMode(TipcMt.LB_SORTED);
	// The unset constant and 0 are both accepted, and the later 0 is what messages get.
	mt.setDeliveryTimeout(TipcMt.DELIVERY_TIMEOUT_UNSET);
	mt.setDeliveryTimeout(0);
	mt.setPriority((short) 3);
	mt.setUserProp(9);
	mt.setLocalDelivery(true);
	mt.setCompression(true);
	// createMsg copies each default set above onto the new message.
	TipcMsg msg = TipcSvc.createMsg(mt);
	assertEquals(TipcMt.DELIVERY_ORDERED, msg.getDeliveryMode());
	assertEquals(TipcMt.LB_SORTED, msg.getLbMode());
	assertEquals(3, msg.getPriority());
	assertEquals(0, msg.getDeliveryTimeout(), 0);
	assertEquals(9, msg.getUserProp());
	assertTrue(msg.getLocalDelivery());
	assertTrue(msg.getCompression());
	// The two values just outside the valid range: one below the lowest mode and one above the
	// highest.
	int[] badModes = {TipcMt.DELIVERY_BEST_EFFORT - 1, TipcMt.DELIVERY_ORDERED + 1};
	for (int i = 0; i < badModes.length; i++) {
	    try {
		mt.setDeliveryMode(badModes[i]);
		fail();
	    } catch (TipcBadArgumentException e) {
	    }
	}
	try {
	    mt.setLbMode(TipcMt.LB_SORTED + 1);
	    fail();
	} catch (TipcBadArgumentException e) {
	}
	try {
	    mt.setDeliveryTimeout(-1.0);
	    fail();
	} catch (TipcBadArgumentException e) {
	}
	// Rejected setters leave the earlier values in place.
	assertEquals(TipcMt.DELIVERY_ORDERED, mt.getDeliveryMode());
	assertEquals(0, mt.getDeliveryTimeout(), 0);
    }
}
