// Stand-in for the framework's writable data object.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
