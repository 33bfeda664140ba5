/*
 * Saves and loads ints, booleans and arrays of them as single RMS records, each encoded with
 * DataOutputStream and decoded with DataInputStream in the same order. Arrays are written as a
 * length followed by the elements, and a matrix as rows, columns, then the values row by row.
 * Every method opens the store by name, works through shared static stream fields, and ends in
 * closeStreams, which also closes the store, so no store stays open between calls. Loaders report
 * failure by returning null, false or 0 instead of throwing.
 */
package unnamed;

import com.MyMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper {

	/**
	 * Shared by every method and nulled by closeStreams after each call, so one call must finish
	 * before another starts.
	 */
	public static RecordStore recordStore = null;
	public static ByteArrayInputStream readStream = null;
	public static DataInputStream dataInput = null;
	public static ByteArrayOutputStream byteOut = null;
	public static DataOutputStream dataOutput = null;
	/**
	 * storeName holds the first-game marker that initStore writes.
	 */
	public static String storeName = "rpga";
	public static String saveStoreName = "rpgb";
	public static String configStoreName = "rpgc";

	
	/**
	 * 初始化记录存储器
	 * 如果是首次游戏，则初始化一些东西。
	 */
	public static final void initStore() {
		// Opens storeName only if no store is already held. An empty store marks a first launch,
		// so the flag is set and 0 is written as record 1.
		try {
			if (recordStore == null)
				recordStore = RecordStore.openRecordStore(storeName, true);
			if (recordStore.getNumRecords() == 0) {
				MyMidlet.isFirstGame = true;
				// Closes the store held here before saveInt opens it again by name.
				closeStreams();
				saveInt(1, storeName, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStreams();
		}
	}

	/**
	 * 保存一个二维数组
	 * @param id 记录的id
	 * @param name 记录存储名
	 * @param numArray 要保存的二维数组
	 */
	public static final void saveMatrix(int id,String name,int[][] numArray){
		// An empty first row writes nothing and leaves any earlier record unchanged. An empty
		// matrix is written as 0 rows, which loadMatrix reads back as null.
		if(numArray.length>0&&numArray[0].length==0)return;
		// Layout: rows, then columns taken from the first row, then the values row by row; a 2 by
		// 3 matrix takes 8 ints, which is 32 bytes.
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			byteOut = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOut);
			dataOutput.writeInt(numArray.length);
			dataOutput.writeInt(numArray.length==0?0:numArray[0].length);
			for(int i =0;i<numArray.length;i++)
				for(int j=0;j<numArray[i].length;j++)
					dataOutput.writeInt(numArray[i][j]);
			byte[] bytesArray = byteOut.toByteArray();
			// With fewer than id records, the data is appended and the store assigns the next id,
			// so an empty store given id 1 gets record 1; otherwise record id is overwritten.
			if (recordStore.getNumRecords() < id) {
				recordStore.addRecord(bytesArray, 0, bytesArray.length);
			} else {
				recordStore.setRecord(id, bytesArray, 0, bytesArray.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStreams();
		}
	}

	/**
	 * 读取一个二维数组
	 * @param id 记录的id
	 * @param name 记录存储名
	 * @return int[][] 返回一个存储好的二维数组
	 */
	public static final int[][] loadMatrix(int id,String name) {
		int rows = 0, columns = 0;
		int[][] numArray = null;
		try {
			// Opened without create, so a missing store throws and the method returns null.
			recordStore = RecordStore.openRecordStore(name, false);
			byte[] dataArray = recordStore.getRecord(id);
			readStream = new ByteArrayInputStream(dataArray);
			dataInput = new DataInputStream(readStream);
			rows = dataInput.readInt();
			columns = dataInput.readInt();
			// Returning here still runs the finally block, so the store is closed.
			if(rows==0||columns==0)return null;
			numArray = new int[rows][columns];
			for(int i =0;i<rows;i++){
				for(int j=0;j<columns;j++){
					numArray[i][j] = dataInput.readInt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeStreams();
		}
		return numArray;
	}

	/**
	 * 保存一个Int数字
	 * @param id 记录ID
	 * @param name 记录名字
	 * @param num 保存的数字
	 */
	public static final void saveInt(int id, String name, int num) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			byteOut = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOut);
			dataOutput.writeInt(num);
			byte[] bytesArray = byteOut.toByteArray();
			// Same append-or-overwrite rule as saveMatrix; this record is 4 bytes long.
			if (recordStore.getNumRecords() < id) {
				recordStore.addRecord(bytesArray, 0, bytesArray.length);
			} else {
				recordStore.setRecord(id, bytesArray, 0, bytesArray.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStreams();
		}
	}
	/**
	 * 保存一个Int数组
	 * @param id 记录ID
	 * @param name 记录名字
	 * @param numArray 要保存的Int数组
	 */
	public static final void saveIntArray(int id, String name, int[] numArray) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			byteOut = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOut);
			// An empty array is stored as count 0, which loadIntArray reads back as null.
			dataOutput.writeInt(numArray.length);
			for(int i =0;i<numArray.length;i++)
				dataOutput.writeInt(numArray[i]);
			byte[] bytesArray = byteOut.toByteArray();
			if (recordStore.getNumRecords() < id) {
				recordStore.addRecord(bytesArray, 0, bytesArray.length);
			} else {
				recordStore.setRecord(id, bytesArray, 0, bytesArray.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStreams();
		}
	}
	/**
	 * 保存布尔数组
	 * @param id 记录ID
	 * @param name 记录名字
	 * @param boolArray 要保存的布尔数组
	 */
	public static final void saveBooleanArray(int id, String name, boolean[] boolArray) {
		// An empty array writes nothing, so any earlier record under this id stays.
		if(boolArray.length==0)return;
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			byteOut = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOut);
			dataOutput.writeInt(boolArray.length);
			for(int i =0;i<boolArray.length;i++)
			dataOutput.writeBoolean(boolArray[i]);
			byte[] bytesArray = byteOut.toByteArray();
			if (recordStore.getNumRecords() < id) {
				recordStore.addRecord(bytesArray, 0, bytesArray.length);
			} else {
				recordStore.setRecord(id, bytesArray, 0, bytesArray.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStreams();
		}
	}
	/**
	 * 保存一个Boolean数字
	 * @param id 记录ID
	 * @param name 记录名字
	 * @param bool 保存的Boolean数字
	 */
	public static final void saveBoolean(int id, String name, boolean bool) {
		try {
			recordStore = RecordStore.openRecordStore(name, true);
			byteOut = new ByteArrayOutputStream();
			dataOutput = new DataOutputStream(byteOut);
			dataOutput.writeBoolean(bool);
			byte[] bytesArray = byteOut.toByteArray();
			if (recordStore.getNumRecords() < id) {
				recordStore.addRecord(bytesArray, 0, bytesArray.length);
			} else {
				recordStore.setRecord(id, bytesArray, 0, bytesArray.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStreams();
		}
	}
	/**
	 * 读取一个Boolean值
	 * @param id 记录ID
	 * @param name 记录的内容名
	 * @return boolean 存储的Boolean值
	 */
	public static final boolean loadBoolean(int id, String name) {
		boolean value = false;
		try {
			// false is returned both for a stored false and for any failure, so the two cannot be
			// told apart.
			recordStore = RecordStore.openRecordStore(name, false);
			byte[] dataArray = recordStore.getRecord(id);
			readStream = new ByteArrayInputStream(dataArray);
			dataInput = new DataInputStream(readStream);
			value = dataInput.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			closeStreams();
		}
		return value;
	}
	/**
	 * 读取一个Int数组
	 * @param id 记录ID
	 * @param name 记录的内容名
	 * @return int[] 存储的Int数组
	 */
	public static final int[] loadIntArray(int id, String name) {
		int allCount = 0;
		int[] numArray = null;
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			byte[] dataArray = recordStore.getRecord(id);
			readStream = new ByteArrayInputStream(dataArray);
			dataInput = new DataInputStream(readStream);
			allCount = dataInput.readInt();
			// A count of 0 gives null rather than an empty array.
			if(allCount==0)return null;
			numArray = new int[allCount];
			for(int i =0;i<allCount;i++)
			numArray[i] = dataInput.readInt();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeStreams();
		}
		return numArray;
	}
	/**
	 * 读取一个Boolean数组
	 * @param id 记录ID
	 * @param name 记录的内容名
	 * @return boolean[] 存储的Boolean数组
	 */
	public static final boolean[] loadBooleanArray(int id, String name) {
		int allCount = 0;
		boolean[] boolArray = null;
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			byte[] dataArray = recordStore.getRecord(id);
			readStream = new ByteArrayInputStream(dataArray);
			dataInput = new DataInputStream(readStream);
			allCount = dataInput.readInt();
			// A count of 0 and any read failure both give null.
			if(allCount==0)return null;
			boolArray = new boolean[allCount];
			for(int i =0;i<allCount;i++)
				boolArray[i] = dataInput.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeStreams();
		}
		return boolArray;
	}
	/**
	 * 读取一个Int数字
	 * @param id 记录ID
	 * @param name 记录的内容名
	 * @return int 存储的Int值，读取失败时为0
	 */
	public static final int loadInt(int id, String name) {
		// Starts at 0 and is returned unchanged when any step fails, with nothing printed.
		int value = 0;
		try {
			recordStore = RecordStore.openRecordStore(name, false);
			byte[] dataArray = recordStore.getRecord(id);
			readStream = new ByteArrayInputStream(dataArray);
			dataInput = new DataInputStream(readStream);
			value = dataInput.readInt();
		} catch (Exception e) {
		} finally {
			closeStreams();
		}
		return value;
	}
	/**
	 * 检查一个记录是否为空
	 * @param name 记录名字
	 * @return true 存在，false，不存在
	 */
	public static boolean hasRecords(String name) {
		try {
			// Opened with create, so checking a name with no store creates an empty one and
			// returns false.
			recordStore = RecordStore.openRecordStore(name, true);
			if (recordStore.getNumRecords() == 0) {
				closeStreams();
				return false;
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
		closeStreams();
		return true;
	}
	/**
	 * 关闭记录存储器
	 */
	private static void closeStore() {
		// Close errors are ignored and the field is nulled either way, so the next call opens the
		// store afresh.
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			recordStore = null;
		}
		System.gc();
	}
	/**
	 * 关闭流
	 */
	private static void closeStreams() {
		// Each stream is closed and nulled even if its close fails, and the store is closed last.
		if (dataOutput != null) {
			try {
				dataOutput.close();
			} catch (IOException e) {
			}
			dataOutput = null;
		}
		if (byteOut != null) {
			try {
				byteOut.close();
			} catch (IOException e) {
			}
			byteOut = null;
		}
		if (readStream != null) {
			try {
				readStream.close();
			} catch (IOException e) {
			}
			readStream = null;
		}
		if (dataInput != null) {
			try {
				dataInput.close();
			} catch (IOException e) {
			}
			dataInput = null;
		}
		closeStore();
	}

}
