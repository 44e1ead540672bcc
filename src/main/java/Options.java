/*
 * Keeps a fixed list of named option values and persists each one in the record store named by
 * RECORD_STORE_NAME, as one record holding name=value text. The constructor sizes parallel value
 * and record-id arrays, with -1 meaning no record yet. loadOptions fills both arrays from the
 * store, and setOption then overwrites the record whose id was remembered or adds a new one.
 * getOption and setOption both look the name up in the name list.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Options {

  public Options(String[] optionNames) {
    this.optionNames = optionNames;
    int numOptions = optionNames.length;
    optionValues = new String[numOptions];
    optionRecordIds = new int[numOptions];
    for (int i = 0; i < numOptions; i++) {
      // -1 marks an option with no stored record, which setOption checks to choose addRecord over
      // setRecord.
      optionRecordIds[i] = -1;
    }
  }

  public void loadOptions() throws Exception {
    RecordStore rs = null;
    RecordEnumeration enumeration;
    
    try {
      rs = RecordStore.openRecordStore(
          RECORD_STORE_NAME, false /*createIfNecessary*/);
      enumeration = rs.enumerateRecords(null, // no record filter
                                        null, // no comparator
                                        false); // not kept updated
      System.out.println("numRecords=" + enumeration.numRecords());
      while (enumeration.hasNextElement()) {
        int recordId = enumeration.nextRecordId();
        System.out.println("recordId=" + recordId);
        // each record holds one name=value pair
        byte[] record = rs.getRecord(recordId);
        System.out.println("bytes.length = " + record.length);
        String readMessage = new String(record);
        
        System.out.println("read: " + readMessage);
        // For "size=12", equalPos is 4, giving name "size" and value "12".
        int equalPos = readMessage.indexOf('=');
        String name = readMessage.substring(0, equalPos);
        String value;
        if (equalPos < readMessage.length()) {
          value = readMessage.substring(equalPos+1);
        } else {
          value = "";
        }
        int optionPos = findOptionPosition(name);
        // Records whose name is not in the list are skipped, and a record enumerated later with
        // the same name overwrites the earlier value and id.
        if (optionPos >= 0) {
          optionValues[optionPos] = value;
          optionRecordIds[optionPos] = recordId;
        }
      }
    } catch (RecordStoreNotFoundException noWorries) {
      // the record store didn't exist; that's just fine
    } finally {
      if (rs != null) {
        rs.closeRecordStore();
      }
    }
  }

  public String getOption(String option) {
    int optionPos = findOptionPosition(option);
    return optionValues[optionPos];
  }

  public void setOption(String option, String newValue)
      throws RecordStoreFullException, RecordStoreNotFoundException,
      RecordStoreException {
    int optionPos = findOptionPosition(option);
    optionValues[optionPos] = newValue;
    RecordStore rs = RecordStore.openRecordStore(
        RECORD_STORE_NAME, true /*create*/);
    try {
      // create a single string containing the name value pair; separated by '='
      String newText = option + "=" + newValue;
      byte[] bytes = newText.getBytes();
      // Reusing the id from loadOptions or an earlier setOption keeps one record per option
      // instead of adding another.
      int recordNumber = optionRecordIds[optionPos];
      if (recordNumber < 0) {
        // add a new record if there was no previous one we can reuse
        recordNumber = rs.addRecord(bytes, 0, bytes.length);
        optionRecordIds[optionPos] = recordNumber;
      } else {
        rs.setRecord(recordNumber, bytes, 0, bytes.length);
      }
    } finally {
      rs.closeRecordStore();
    }
  }

  /**
   * Returns the index of the name in optionNames, or -1 when it is absent; getOption and setOption
   * use that index directly on the parallel arrays.
   */
  private int findOptionPosition(String optionName) {
    // searched from the end, so with duplicate names the last one is found
    int numOptions = optionNames.length;
    for (int i = numOptions-1; i >= 0; i--) {
      if (optionName.equals(optionNames[i])) {
        return i;
      }
    }
    return -1;
  }

  private String[] optionNames;

  private String[] optionValues;

  private int[] optionRecordIds;

  public final static String RECORD_STORE_NAME = "$OPTS$";

}
