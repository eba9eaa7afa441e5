/*
 * Decodes frames received from a battery management system and keeps the latest values for up to
 * two batteries, for observers to read. ParseDataFrame checks two leading header bytes and routes
 * on the type byte: types below 20 lose the header and go through ParseMessage, which checks an
 * XOR checksum and hands off to a per-type parser; type 20 fills the control buffer; type 21 and
 * any frame without the header feed the firmware byte buffer. Types 1 to 8 belong to the first
 * battery and 11 to 17 to the second, selecting row 0 or 1 of each array. After parsing,
 * Observable observers are notified with the type and pull results through getters that return the
 * live arrays and lists. Chosen raw frames are also hex-formatted onto a diagnostic queue when
 * remote output is enabled, throttled by static counters that initFrameControl resets.
 */
package com.cynerix.bmsmate;

import android.os.Environment;

import com.google.common.primitives.Bytes;
import com.cynerix.bmsmate.utility.FileHelper;
import com.cynerix.bmsmate.utility.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;

public class DataParser extends Observable {
	public static final int ACTIVATION_CODE_LENGTH = 6;
	public static final int CONTROL_MESSAGE_FULL_LENGTH = 15;
	public static final int CONTROL_MESSAGE_LENGTH = 10;
	public static final int DATA_TYPE_ACTIVATION = 8;
	public static final int DATA_TYPE_CONTROL = 20;
	public static final int DATA_TYPE_CONTROL_2 = 30;
	public static final int DATA_TYPE_READ_FIRMWARE = 4;
	public static final int DATA_TYPE_READ_FIRMWARE_2 = 14;
	public static final int DATA_TYPE_RECORD = 6;
	public static final int DATA_TYPE_RECORD_2 = 16;
	public static final int DATA_TYPE_SN = 7;
	public static final int DATA_TYPE_SN_2 = 17;
	public static final int DATA_TYPE_SUMMARY = 1;
	public static final int DATA_TYPE_SUMMARY_2 = 11;
	public static final int DATA_TYPE_TEMPERATURE = 2;
	public static final int DATA_TYPE_TEMPERATURE_2 = 12;
	public static final int DATA_TYPE_UPDATE_FIRMWARE = 21;
	public static final int DATA_TYPE_UPDATE_FIRMWARE_2 = 31;
	public static final int DATA_TYPE_VERSION = 5;
	public static final int DATA_TYPE_VERSION_2 = 15;
	public static final int DATA_TYPE_VOLTAGE = 3;
	public static final int DATA_TYPE_VOLTAGE_2 = 13;
	/**
	 * A summary frame that repeats the previous error code is pushed again only when the running
	 * error-frame count is a multiple of this.
	 */
	public static final int ERROR_FRAME_PERIOD = 10 * 2;
	public static final int FIRMWARE_BUFFER_SIZE = 26624;
	public static final int LEAST_MESSAGE_CONTENT_LENGTH = 6;
	public static final int LEAST_MESSAGE_LENGTH = 5;
	public static final int SN_LENGTH = 8;
	/**
	 * With SUMMARY_PERIOD 1, frames 0 and 1 are both pushed; from frame 2 on the period becomes
	 * 120, so the next pushes are frames 120, 240 and so on.
	 */
	private final static int SUMMARY_NEW_PERIOD = 60 * 2;
	private final static int SUMMARY_PERIOD = 1;
	private final static int SUMMARY_FRAME_TO_CHANGE = 2;
	/**
	 * Static, so these counters and the error flag are shared by every instance and survive
	 * reset(); only initFrameControl clears them.
	 */
	public static int mErrorFrame;
	public static int mLastError;
	public static boolean mErrorNeedSend;
	public static int mTotalSummaryFrame;
	public static int mTotalTemperatureFrame;
	public static int mTotalVoltageFrame;
	private static final int DETAIL_PERIOD = 120;
	/**
	 * One row per battery holding the 15 raw bytes at positions 2 to 16 of a record frame.
	 */
	private final int[][] mRecord = new int[2][15];
	private final String[] mVersion = new String[2];
	/**
	 * One row of 20 decoded fields per battery; the index layout is set by parseSummary.
	 */
	private final long[][] mSummaryData;
	/**
	 * One row of 16 slots per battery: parseVoltage writes from slot 0 upward and parseTemperature
	 * writes slots 8 to 15.
	 */
	private final int[][] mDetailData;

	/**
	 * Grows with every firmware chunk and is cleared only when a type-21 frame arrives, just
	 * before that frame is appended.
	 */
	ArrayList<Byte> mRecFirmBlock = new ArrayList<>();
	/**
	 * Reused per battery by getSummaryData, so a list returned earlier is refilled in place by the
	 * next call.
	 */
	private final ArrayList<ArrayList<Long>> summaryList = new ArrayList<>();
	private final ArrayList<ArrayList<Integer>> detailList;
	private final String[] mSN = new String[2];
	private String mActivationCode = "";
	private final byte[] mControlMessage;
	/**
	 * Starts at 1 and becomes 2 after any second-battery message; reset() leaves it unchanged.
	 */
	private int mBatteryCount;
	private boolean enableRemote = false;
	private final LinkedBlockingQueue<String> diagnosticQueue;

	DataParser() {
		mSummaryData = new long[2][20];
		mDetailData = new int[2][16];
		mControlMessage = new byte[CONTROL_MESSAGE_FULL_LENGTH];
		mBatteryCount = 1;
		diagnosticQueue = new LinkedBlockingQueue<>();
		summaryList.add(new ArrayList<>());
		summaryList.add(new ArrayList<>());
		detailList = new ArrayList<>();
		detailList.add(new ArrayList<>());
		detailList.add(new ArrayList<>());
	}

	/**
	 * XOR of the bytes from start, starting from 0xFF; the third argument is a byte count, not an
	 * end index. ParseMessage passes 0 and length minus 1, covering every byte but the trailing
	 * checksum.
	 */
	public static byte CalcCheck(byte[] data, int start, int end) {
		byte check_sum = -1;

		for(int i = start; i < start + end; ++i) {
			check_sum = (byte)(check_sum ^ data[i]);
		}

		return check_sum;
	}

	public String[] getVersion() {
		return mVersion;
	}

	public int[][] getRecord() {
		return mRecord;
	}

	public ArrayList<Byte> getRecFirmBlock() {
		return mRecFirmBlock;
	}

	public synchronized void ParseDataFrame(byte[] data) {
		LogUtils.d("ParseDataFrame rev data.length:" + data.length);
		LogUtils.printTagHexArray("rev data", data);

		// Frames of two bytes or fewer, or without both header bytes, are taken as raw firmware
		// data.
		if (data.length <= 2 || data[0] != -21 || data[1] != -112) {
			parseFirmware(data);
			return;
		}

		int dataType = data[2] & 255;
		if (dataType < DATA_TYPE_CONTROL) {
			// Drops the two header bytes so ParseMessage sees the type byte at index 0, the length
			// byte at index 1 and the checksum last.
			int messageLength = data.length - 2;
			byte[] message = new byte[messageLength];
			System.arraycopy(data, 2, message, 0, messageLength);
			ParseMessage(message);
		} else if (dataType == DATA_TYPE_CONTROL) {
			parseControlMessage(data);
		} else if (dataType == DATA_TYPE_UPDATE_FIRMWARE) {
			mRecFirmBlock.clear();
			parseFirmware(data);
		}
	}

	public static void initFrameControl() {
		mLastError = 0;
		mErrorNeedSend = false;
		mErrorFrame = 0;
		mTotalSummaryFrame = 0;
		mTotalTemperatureFrame = 0;
		mTotalVoltageFrame = 0;
	}

	/**
	 * Layout of the row: 0 is byte 2; 1 to 3 are little-endian words; 4 to 8 are bits 0 to 4 of
	 * byte 8; 9 to 16 are bits 0 to 7 of byte 9; 17 is byte 10; 18 is a 32-bit little-endian value
	 * from bytes 13 to 16; 19 is byte 3.
	 */
	private void parseSummary(int batteryIndex, byte[] data) {
		if (data.length < 17) {
			LogUtils.e("summary frame too short");
			return;
		}

		this.mSummaryData[batteryIndex][0] = data[2] & 255;
		// Bytes 6 and 7 form a word with an offset of 32000; for example 0x10 and 0x7D give 32016,
		// stored as 16.
		this.mSummaryData[batteryIndex][1] = (data[6] & 255) + ((data[7] & 255) << 8) - 32000L;
		this.mSummaryData[batteryIndex][2] = (data[4] & 255) + ((data[5] & 255) << 8);
		this.mSummaryData[batteryIndex][3] = (data[11] & 255) + ((data[12] & 255) << 8);
		int offset = 4;

		int i;
		for(i = 0; i < 5; ++i) {
			this.mSummaryData[batteryIndex][offset++] = (data[8] & 255) >> i & 1;
		}

		for(i = 0; i < 8; ++i) {
			this.mSummaryData[batteryIndex][offset++] = (data[9] & 255) >> i & 1;
		}

		this.mSummaryData[batteryIndex][offset++] = data[10] & 255;
		// Byte 16 is widened to long before the shift so the top byte does not overflow into a
		// negative int.
		this.mSummaryData[batteryIndex][offset] = (data[13] & 255) + ((data[14] & 255) << 8) + ((data[15] & 255) << 16) + (((long)data[16] & 255L) << 24);
		this.mSummaryData[batteryIndex][offset + 1] = data[3] & 255;
		int outputPeriod = SUMMARY_PERIOD;
		if (mTotalSummaryFrame / SUMMARY_PERIOD >= SUMMARY_FRAME_TO_CHANGE) {
			outputPeriod = SUMMARY_NEW_PERIOD;
		}

		// Byte 9 is treated as the error code. A new nonzero code is pushed at once; the same code
		// is pushed when the error-frame count is a multiple of 20, so after the first push the
		// 21st matching error frame pushes again.
		int errorCode = data[9] & 255;
		// The flag is recomputed only here, so temperature and voltage frames that follow an error
		// summary are pushed too, until the next summary clears it.
		mErrorNeedSend = false;
		if (errorCode > 0) {
			if (errorCode != mLastError) {
				mErrorNeedSend = true;
			} else if (mErrorFrame % ERROR_FRAME_PERIOD == 0) {
				mErrorNeedSend = true;
			}

			mLastError = errorCode;
			++mErrorFrame;
		}

		if (mTotalSummaryFrame % outputPeriod == 0 || mErrorNeedSend) {
			LogUtils.d("mTotalSummaryFrame:" + mTotalSummaryFrame);
			pushMessage(data);
		}

		++mTotalSummaryFrame;
	}

	private void parseTemperature(int batteryIndex, byte[] data) {
		LogUtils.d("parseTemperature, index:" + batteryIndex);
		// Payload bytes run from index 2 up to just before the checksum, each stored minus 40 (a
		// raw 200 becomes 160), at most eight of them.
		for (int i = 0; i < data.length - 3 && i + 8 < this.mDetailData[batteryIndex].length; ++i) {
			this.mDetailData[batteryIndex][i + 8] = (data[i + 2] & 255) - 40;
		}

		if (mTotalTemperatureFrame % DETAIL_PERIOD == 0 || mErrorNeedSend) {
			LogUtils.d("mTotalTemperatureFrame:" + mTotalTemperatureFrame);

			pushMessage(data);
		}

		++mTotalTemperatureFrame;
	}

	private void parseVoltage(int batteryIndex, byte[] data) {
		int i;
		// Pairs are read low byte first; for example 0x10 then 0x0E gives 3600.
		for(i = 0; i < data.length - 3 && i / 2 < this.mDetailData[batteryIndex].length; i += 2) {
			this.mDetailData[batteryIndex][i / 2] = (data[i + 2] & 255) + ((data[i + 3] & 255) << 8);
		}

		if (mTotalVoltageFrame % DETAIL_PERIOD == 0 || mErrorNeedSend) {
			LogUtils.d("mTotalVoltageFrame:" + mTotalVoltageFrame);

			pushMessage(data);
		}

		++mTotalVoltageFrame;
	}

	/**
	 * batteryIndex is not used, so mVersion holds the strings from whichever battery reported
	 * last: three characters from bytes 2 to 4 and twelve from bytes 5 to 16.
	 */
	private void parseVersion(int batteryIndex, byte[] data) {
		if (data.length < 17) {
			LogUtils.e("version frame too short");
			return;
		}

		char[] hv = new char[3];
		char[] sv = new char[12];

		int i;
		for(i = 0; i < 3; ++i) {
			hv[i] = (char)data[i + 2];
		}

		for(i = 0; i < 12; ++i) {
			sv[i] = (char)data[i + 5];
		}

		this.mVersion[0] = String.valueOf(hv);
		this.mVersion[1] = String.valueOf(sv);
	}

	private void parseRecord(int batteryIndex, byte[] data) {
		if (data.length < 17) {
			LogUtils.e("record frame too short");
			return;
		}

		for(int i = 0; i < 15; ++i) {
			this.mRecord[batteryIndex][i] = data[i + 2] & 255;
		}

	}

	private void parseSN(int batteryIndex, byte[] data) {
		StringBuilder snSB = new StringBuilder();
		LogUtils.d("data1 " + data[1]);

		// The count comes from the signed length byte, so a value of 128 or more reads as negative
		// and yields an empty string; the length of the array also caps it.
		for (int i = 0; i < data[1] && i + 2 < data.length; ++i) {
			snSB.append((char)data[i + 2]);
		}

		this.mSN[batteryIndex] = snSB.toString();
	}

	private void parseActivation(byte[] data) {
		if (data.length < ACTIVATION_CODE_LENGTH + 2) {
			LogUtils.e("activation frame too short");
			return;
		}

		StringBuilder snSB = new StringBuilder();

		for(int i = 0; i < ACTIVATION_CODE_LENGTH; ++i) {
			snSB.append((char)data[i + 2]);
		}

		this.mActivationCode = snSB.toString();
	}

	/**
	 * Appends the whole frame, header included, and notifies with DATA_TYPE_UPDATE_FIRMWARE for
	 * every chunk.
	 */
	private void parseFirmware(byte[] data) {
		this.mRecFirmBlock.addAll(Bytes.asList(data));
		this.setChanged();
		this.notifyObservers(DATA_TYPE_UPDATE_FIRMWARE);
	}

	private void parseControlMessage(byte[] data) {
		LogUtils.d("parseControlMessage");
		if (data.length < this.mControlMessage.length) {
			LogUtils.e("control frame too short");
			return;
		}

		// Copies the first 15 bytes of the frame, header included, and ignores the rest.
		System.arraycopy(data, 0, this.mControlMessage, 0, this.mControlMessage.length);
		this.setChanged();
		this.notifyObservers(DATA_TYPE_CONTROL);
	}

	public void ParseMessage(byte[] data) {
		if (data == null || data.length < 2) {
			LogUtils.e("message too short");
			return;
		}

		int dataType = data[0] & 255;
		LogUtils.d("ParseMessage dataType:" + dataType + "      dataLength:" + (data[1] & 255) + "  data.length:" + data.length);
		LogUtils.printTagHexArray("ParseMessage", data);

		// A frame failing the checksum returns before any parser runs and before observers are
		// notified.
		byte calculatedCheckSum = CalcCheck(data, 0, data.length - 1);
		LogUtils.d("calculated checkSum: " + String.format("%02X", calculatedCheckSum) + "   received checkSum: " + String.format("%02X", data[data.length - 1]));
		if (calculatedCheckSum != data[data.length - 1]) {
			LogUtils.e("check sum fail");
			return;
		}


		// The tens digit picks the battery: type 13 gives index 1 and sets the count to 2.
		int batteryIndex = dataType / 10;
		if(batteryIndex > 0) {
			mBatteryCount = batteryIndex + 1;
		}

		switch(dataType) {
			case DATA_TYPE_SUMMARY:
				parseSummary(0, data);
				break;
			case DATA_TYPE_TEMPERATURE:
				parseTemperature(0, data);
				break;
			case DATA_TYPE_VOLTAGE:
				parseVoltage(0, data);
				break;
			case DATA_TYPE_VERSION:
				parseVersion(0, data);
				break;
			case DATA_TYPE_RECORD:
				parseRecord(0, data);
				break;
			case DATA_TYPE_SN:
				parseSN(0, data);
				break;
			case DATA_TYPE_ACTIVATION:
				// Falls through into the shared break.
				parseActivation(data);
			case DATA_TYPE_READ_FIRMWARE:
			default:
				break;
			case DATA_TYPE_SUMMARY_2:
				parseSummary(1, data);
				break;
			case DATA_TYPE_TEMPERATURE_2:
				parseTemperature(1, data);
				break;
			case DATA_TYPE_VOLTAGE_2:
				parseVoltage(1, data);
				break;
			case DATA_TYPE_VERSION_2:
				parseVersion(1, data);
				break;
			case DATA_TYPE_RECORD_2:
				parseRecord(1, data);
				break;
			case DATA_TYPE_SN_2:
				parseSN(1, data);
		}

		// Observers are notified for every message that passes the checksum, including types no
		// case handles.
		this.setChanged();
		this.notifyObservers(dataType);
	}

	public void saveDataFrame(String time, String data) {
		String content = time + "    " + data;
		LogUtils.d("saveDataFrame content:" + content);
	}

	/**
	 * Writes voltage values as hex with a line break after indices 15, 31 and 47, then state
	 * values with a break after every eighth, each to its own text file in external storage.
	 */
	public void saveParsedData(int[] mVdata, int[] mSdata) {
		StringBuilder str1 = new StringBuilder();
		StringBuilder str2 = new StringBuilder();
		int i = 0;
		FileHelper fh = new FileHelper();

		while(true) {
			if (i >= mVdata.length) {
				LogUtils.d("strData:" + str1);
				fh.writeTxtToFile(str1.toString(), Environment.getExternalStorageDirectory().getPath(), "/BMS_Vdata.txt");

				for(i = 0; i < mSdata.length; ++i) {
					if ((i + 1) % 8 == 0) {
						str2.append(Integer.toHexString(mSdata[i] & 255)).append("\r\n");
					} else {
						str2.append(Integer.toHexString(mSdata[i] & 255)).append("  ");
					}
				}

				LogUtils.d("strState:" + str2);
				fh.writeTxtToFile(str2.toString(), Environment.getExternalStorageDirectory().getPath(), "/BMS_Sdata.txt");
				return;
			}

			if (i != 15 && i != 31 && i != 47) {
				str1.append(Integer.toHexString(mVdata[i] & 255)).append("  ");
			} else {
				str1.append(Integer.toHexString(mVdata[i] & 255)).append("\r\n");
			}

			++i;
		}
	}

	/**
	 * Copies all 20 fields of the chosen row into the reused list for that battery.
	 */
	public ArrayList<Long> getSummaryData(int batteryIndex) {
		this.summaryList.get(batteryIndex).clear();

		for(int i = 0; i < this.mSummaryData[0].length; ++i) {
			this.summaryList.get(batteryIndex).add(this.mSummaryData[batteryIndex][i]);
		}

		return this.summaryList.get(batteryIndex);
	}

	public ArrayList<Integer> getDetailData(int batteryIndex) {
		this.detailList.get(batteryIndex).clear();
		LogUtils.d("getDetailData index: " + batteryIndex);

		// The count comes from Protocol.DetailNameArray and must not exceed the 16 slots of a
		// detail row.
		for(int i = 0; i < Protocol.DetailNameArray.length; ++i) {
			this.detailList.get(batteryIndex).add(this.mDetailData[batteryIndex][i]);
			LogUtils.d("detail: " + this.mDetailData[batteryIndex][i]);
		}

		return this.detailList.get(batteryIndex);
	}

	public String getMessageStamp() {
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date(System.currentTimeMillis()));
	}

	public String getFileStamp() {
		return (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(new Date(System.currentTimeMillis()));
	}

	// CRC-16 (polynomial 0x1021) over all bytes except the trailing two, compared with those two bytes (big-endian)
	public boolean DataVerifyCRC(byte[] data, int size) {
		int CRC16 = 0;

		for(int i = 0; i < size - 2; ++i) {
			// The char cast sign-extends negative bytes, but left shifts never move the extra
			// upper bits into the low 16, so the mask below is enough to get the correct CRC.
			CRC16 ^= (char) data[i] << 8;

			for(int j = 0; j < 8; ++j) {
				if ((CRC16 & 0x8000) > 0) {
					CRC16 <<= 1;
					CRC16 ^= 4129;
				} else {
					CRC16 <<= 1;
				}
			}
		}

		CRC16 &= '\uffff';
		int receivedCRC = (data[size - 2] & 255) << 8;
		int receivedLowByte = (data[size - 1] & 255);
		receivedCRC += receivedLowByte;
		System.out.println(CRC16 + " " + receivedCRC);
		return CRC16 == receivedCRC;
	}

	public int getBatteryCount() {
		return this.mBatteryCount;
	}

	public String[] getSN() {
		return this.mSN;
	}

	public String getSN0() {
		return this.mSN[0];
	}

	public byte[] getControlMessage() {
		LogUtils.printTagHexArray("getControlMessage", mControlMessage);
		return this.mControlMessage;
	}

	public String getActivationCode() {
		return this.mActivationCode;
	}

	/**
	 * Clears the control buffer and drops any diagnostic strings not yet taken from the queue.
	 */
	public void tearConfirmMessage() {
		this.mControlMessage[0] = 0;
		Arrays.fill(this.mControlMessage, (byte)0);
		diagnosticQueue.clear();
	}

	/**
	 * Clears decoded values only; the activation code, battery count, firmware buffer and static
	 * counters keep their values.
	 */
	public void reset() {
		int i;
		for(i = 0; i < this.mRecord.length; ++i) {
			Arrays.fill(this.mRecord[i], 0);
		}

		for(i = 0; i < this.mSummaryData.length; ++i) {
			Arrays.fill(this.mSummaryData[i], 0L);
		}

		for(i = 0; i < this.mDetailData.length; ++i) {
			Arrays.fill(this.mDetailData[i], 0);
		}

		Arrays.fill(this.mControlMessage, (byte)0);
		Arrays.fill(this.mSN, "");
		Arrays.fill(this.mVersion, "");
	}

	/**
	 * Does nothing unless setEnableRemote(true) was called; otherwise queues the frame as
	 * lowercase space-separated hex for a consumer to take via getDiagnosticQueue.
	 */
	private void pushMessage(byte[] data) {
		LogUtils.d("pushMessage1");
		if (!this.enableRemote) {
			return;
		}

		LogUtils.d("pushMessage2");
		StringBuilder dataStr = new StringBuilder();
		for (byte value : data) {
			dataStr.append(String.format("%02x ", value));
		}

		try {
			// The queue has no capacity given, so put only waits if an interrupt arrives, in which
			// case the string is dropped.
			diagnosticQueue.put(dataStr.toString());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public LinkedBlockingQueue<String> getDiagnosticQueue() {
		return diagnosticQueue;
	}

	public void setEnableRemote(boolean status) {
		this.enableRemote = status;
	}
}
