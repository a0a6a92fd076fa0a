/*
 * Room access to customers scoped by userEmail: insert, update and delete by entity, a live list
 * sorted by name, a live count, and a lookup by document number.
 */
package com.example.fredtechsystem.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface CustomerDao {
    @Insert
    long insertCustomer(CustomerEntity customer);

    @Update
    void updateCustomer(CustomerEntity customer);

    @Query("SELECT * FROM customers WHERE userEmail = :userEmail ORDER BY name ASC")
    LiveData<List<CustomerEntity>> getCustomersByUser(String userEmail);

    /**
     * LIMIT 1 returns a single row even if the document was saved twice, and null when there is no
     * match.
     */
    @Query("SELECT * FROM customers WHERE userEmail = :userEmail AND idNumber = :idNumber LIMIT 1")
    CustomerEntity getCustomerByDocument(String userEmail, String idNumber);

    @Query("SELECT COUNT(*) FROM customers WHERE userEmail = :userEmail")
    LiveData<Integer> countCustomers(String userEmail);

    @Delete
    void deleteCustomer(CustomerEntity customer);
}
