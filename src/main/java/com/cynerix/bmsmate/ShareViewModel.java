/*
 * Acts as the shared link between screens and the Bluetooth connection. Incoming frames go to one
 * static DataParser, and outgoing commands are written to a stored GATT characteristic. The
 * parser, connection flag, GATT and characteristic are all static, so every instance sees the same
 * state. setBluetoothGat, setWriteCharacteristic and setConnect(true) must all run before any
 * write takes effect. Reads of parsed data, observer registration and resets all delegate to the
 * parser.
 */
package com.cynerix.bmsmate;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.lifecycle.ViewModel;

import com.cynerix.bmsmate.utility.LogUtils;

import java.util.ArrayList;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

public class ShareViewModel extends ViewModel {
    /**
     * Created once and static, so parsed values and observers outlive any single ViewModel
     * instance until resetDataParser is called.
     */
    private static final DataParser mDataParser = new DataParser();
    /**
     * The queue is unbounded, so put in enqueueMessage never waits for space. Nothing in this
     * class takes messages from it.
     */
    public static LinkedBlockingQueue<byte[]> btMessageQueue = new LinkedBlockingQueue<byte[]>();
    private Timer mTimer;
    private static boolean mConnected = false;
    private static BluetoothGattCharacteristic target_characteristic;
    private static BluetoothGatt mBluetoothGatt;
    private LoadingDialog mLoadingDialog;

    /**
     * Passes each received frame straight to the shared parser on the caller's thread.
     */
    public static void HandleData(byte[] data){
        mDataParser.ParseDataFrame(data);
    }

    public static void setWriteCharacteristic(BluetoothGattCharacteristic input){
        LogUtils.d("setWriteCharacteristic UUID:"+input);
        target_characteristic = input;
    }

    public static void setBluetoothGat(BluetoothGatt input) {
        LogUtils.d("bluetoothGatt UUID:"+input);
        mBluetoothGatt = input;
    }

    public boolean isConnect(){
        return mConnected;
    }

    public static void setEnableRemote(boolean enable){
        mDataParser.setEnableRemote(enable);
    }
    /**
     * Replaces mTimer with a new Timer for CloseTimer to cancel. Its task, when run, posts a
     * message with what = 1 to handlerUI.
     */
    public void InitUITimer(final Handler handlerUI){
        mTimer = new Timer();

        TimerTask timer_ui_fresh = new TimerTask(){
            @Override
            public void run() {
                Message msg = new Message();
                msg.what=1;
                handlerUI.sendMessage(msg);
            }
        };
    }

    public void CloseTimer(){
        // Nulling the field after cancel makes a second call do nothing.
        if(mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * The dialog is kept until it is hidden, bound to the context of the call that made it.
     */
    public void showLoadingDialog(Context ctx) {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(ctx);
            }
            // Reusing the held dialog and checking isShowing keeps repeated calls from stacking
            // several dialogs.
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
    }

    public void hideLoadingDialog() {
        mLoadingDialog.dismiss();
        // Dropping the reference makes the next showLoadingDialog build a fresh dialog on the
        // context it is given.
        mLoadingDialog = null;
    }

    public void addObserver(Observer o){
        mDataParser.addObserver(o);
    }
    public void deleteObserver(Observer o){
        mDataParser.deleteObserver(o);
    }

    public ArrayList<Integer> getDetailData(int index){
        return mDataParser.getDetailData(index);
    }

    public ArrayList<Long> getSummaryData(int index){
        return mDataParser.getSummaryData(index);
    }

    public String[] getVersion(){
        return mDataParser.getVersion();
    }

    public int getBatteryCount(){
        return mDataParser.getBatteryCount();
    }

    /**
     * Builds a 5-byte frame: the header 0xeb 0x90, the command id at index 2, index 3 left at 0,
     * and a check byte at index 4.
     */
    public void sendCommand(byte cid){

        byte[] cmd = new byte[]{
                (byte) 0xeb, (byte) 0x90, 0x00, 0x00, 0x00
        };
        cmd[2] = cid;
        // For cid 0x01 the frame becomes eb 90 01 00, followed by the byte that
        // DataParser.CalcCheck returns for these arguments.
        cmd[4] = DataParser.CalcCheck(cmd, 2, 2);
        writeCharacteristic(cmd);
    }


    public void enqueueMessage(byte[] mes){
        // If the thread is interrupted during put, the stack trace is printed and the message is
        // dropped.
        try {
            btMessageQueue.put(mes);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public LinkedBlockingQueue<String> getDiagnosticQueue(){
        return mDataParser.getDiagnosticQueue();
    }

    public static void setConnect(boolean conn){
        mConnected = conn;
    }

    public void writeCharacteristic(byte[] input){
        // Writes are dropped without notice unless the link is marked connected and both the GATT
        // and the characteristic are set. The result of writeCharacteristic is not checked.
        if (!mConnected) return;
        if (null == mBluetoothGatt) return;
        if (null == target_characteristic) return;

        target_characteristic.setValue(input);
        mBluetoothGatt.writeCharacteristic(target_characteristic);
    }

    public int[][] getRecord(){
        return mDataParser.getRecord();
    }

    public ArrayList<Byte> getRecFirmBlock(){
        return mDataParser.getRecFirmBlock();
    }

    public byte[] getControlMessage() {
        return mDataParser.getControlMessage();
    }

    public void tearConfirmMessage(){
        mDataParser.tearConfirmMessage();
    }

    /**
     * Because the parser is static, this clears parsed state for every instance and every observer
     * at once.
     */
    public void resetDataParser(){
        LogUtils.d("reset data parser");
        mDataParser.reset();
    }
    public String[] getSN(){
        return mDataParser.getSN();
    }

    public String getCurrSN(){
        return mDataParser.getSN0();
    }

    public String getActivationCode(){
        return mDataParser.getActivationCode();
    }
}
