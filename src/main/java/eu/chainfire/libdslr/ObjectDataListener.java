/*
 * Receives thumbnail data of a newly added camera object, per connection.
 */
package eu.chainfire.libdslr;

public interface ObjectDataListener {
    void onObjectData(int connectionId, ObjectData objectData);
}
