/*
 * Declares reads and writes of StaffEntity rows scoped by user email, including a LiveData feed of
 * all staff and lookups and counts of owners.
 */
package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface StaffDao {

    LiveData<List<StaffEntity>> observeAll(String user);

    List<StaffEntity> getAll(String user);

    long insert(StaffEntity s);

    void update(StaffEntity s);

    void delete(StaffEntity s);

    StaffEntity getById(long id, String user);

    List<StaffEntity> getOwners(String user);

    int countOwners(String user);
}
