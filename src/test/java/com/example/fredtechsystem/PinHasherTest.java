/*
 * Checks PinHasher's static pieces: salted hashing and verification, the PIN format check, and how
 * long the lockout lasts after repeated failures. No test shares state with another.
 */
package com.example.fredtechsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The PIN as StaffActivity saves it and PinLockActivity/Access check it. */
public class PinHasherTest {

    @Test
    public void savedPinVerifiesAndAWrongOneDoesNot() {
        String salt = PinHasher.newSalt();
        String hash = PinHasher.hash("4821", salt);
        assertTrue(PinHasher.verify("4821", salt, hash));
        assertFalse(PinHasher.verify("4822", salt, hash));
        // The same PIN saved for another user gets another salt, so another hash.
        String otherSalt = PinHasher.newSalt();
        // Verifying needs the same salt the hash was made with.
        assertNotEquals(hash, PinHasher.hash("4821", otherSalt));
        assertFalse(PinHasher.verify("4821", otherSalt, hash));
        // An empty salt or a null stored hash is refused rather than throwing.
        assertFalse(PinHasher.verify("4821", "", hash));
        assertFalse(PinHasher.verify("4821", salt, null));
    }

    @Test
    public void validateAcceptsWhatTheKeypadCanType() {
        // validate returns null for an acceptable PIN and a message otherwise. Four to six digits
        // pass; three digits, seven digits, a letter or nothing fail.
        assertNull(PinHasher.validate("0000"));
        assertNull(PinHasher.validate("123456"));
        assertNotNull(PinHasher.validate("123"));
        assertNotNull(PinHasher.validate("1234567"));
        assertNotNull(PinHasher.validate("12a4"));
        assertNotNull(PinHasher.validate(""));
    }

    @Test
    public void lockoutStartsAfterFourFailuresAndGrows() {
        // There is no wait through the fourth failure. From the fifth on the wait is positive and
        // grows, and 40 and 400 failures give the same wait, so the growth has stopped by then.
        assertEquals(0L, PinHasher.lockoutMillis(4));
        long first = PinHasher.lockoutMillis(5);
        assertTrue(first > 0);
        assertTrue(PinHasher.lockoutMillis(6) > first);
        assertEquals(PinHasher.lockoutMillis(40), PinHasher.lockoutMillis(400));
    }
}
