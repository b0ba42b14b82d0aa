/*
 * Builds and parses encrypted JSON frames for a Bluetooth lock reached through a UartService. To
 * send, unlock fills a JSON command, Dsenddata AES-encrypts it and frames it as 'T','P', a 2-byte
 * command code, a 2-byte ciphertext length, the ciphertext and a 2-byte CRC, and sendtodevice
 * writes the frame in 20-byte packets. To receive, each packet goes in order to getprocese, which
 * rebuilds the frame in recbuf using static counters kept between calls. Once a complete frame
 * passes its CRC, the decrypted JSON is left in decjson and the command in cmdcode.
 */
package com.veldelia.brite.lock_old.bt;

import com.veldelia.brite.utils.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BTLockController {
        public static final String DISCONNECT_CONNECT_REASON_BLUETOOTH = "bluetooth_disconnect";
        public static final String CONNECT_REASON_CONNECT = "connect";
        public static final String CONNECT_REASON_UNLOCK = "unlock";
        public static final String CONNECT_REASON_START_RENTAL = "start_rental";
        public static final String CONNECT_REASON_END_RENTAL = "end_rental";
        private static AES mAES = null;
        private static String masterPassword = "MASTER_KEY_16CHR";
        private static final int cmd_contral = 0x0105;

        /**
         * Filled by getprocese together with decjson; read both after it returns 1.
         */
        public static int cmdcode ;
        public static String decjson;

        /**
         * Receive state for getprocese: the index of the current 20-byte packet, the ciphertext
         * length from the header, and the frame bytes still to copy (paglengh + 8 at the start).
         */
        public static int pagindex;
        public static int paglengh ;
        public static int pagnum ;
        public  static byte[] recbuf = new byte[500];

        /**
         * Gives two lowercase hex digits per byte and also logs each byte; a negative byte is
         * shown mod 256, so (byte)-1 gives "ff".
         */
        public static String byteArrayToHex(byte[] a) {
                StringBuilder sb = new StringBuilder(a.length * 2);
                for (byte b : a) {
                        sb.append(String.format("%02x", b));
                        Log.v(String.format("%02x", b));
                }

                return sb.toString();
        }

        /**
         * Every write is a full 20 bytes, so data must reach the next multiple of 20 past
         * datlengh; Dsenddata allocates 20 spare bytes for this. For datlengh 56, bytes 0-19,
         * 20-39 and 40-59 are written as datlengh goes to 36, 16 and then -4.
         */
        public static void sendtodevice (UartService uartService, byte[] data, int datlengh )
        {
                byte[] dtb = new byte[20];
                int index = 0 ;
                while  (datlengh  > 0)
                {
                        for ( int i = 0 ; i < 20; i++ )dtb[i] =0;
                        System.arraycopy(data,index ,dtb,0 ,20 );
                        uartService.writeRXCharacteristic(dtb);
                        Log.v("hex data : " + BTLockController.byteArrayToHex(dtb));
                        datlengh = datlengh - 20 ;
                        index = index + 20 ;
                        try {
                                Thread.sleep(2);//毫秒
                        } catch (InterruptedException e) {
                                e.printStackTrace();
                        }
                } ;
        }
        /**
         * A JSONException is only printed, so nothing is sent if building the command fails.
         */
        public static void unlock ( UartService mservins)
        {
                JSONObject data = new JSONObject() ;
                try {
                        data.put("devid","top_lock");
                        data.put("index",1);
                        data.put("conid",1);

                        Dsenddata(mservins,data ,cmd_contral );

                } catch  (JSONException e) {
                        e.printStackTrace();
                }

        }
        /**
         * Example: a 40-byte JSON string pads to 48 bytes of ciphertext, giving a 56-byte frame
         * with the CRC of bytes 0-53 at offsets 54 and 55. The cmdcode parameter shadows the
         * static field, and any exception is printed with nothing sent.
         */
        public static  void  Dsenddata( UartService mservins, JSONObject jasondata, int cmdcode )
        {
                String cleartext =  jasondata.toString();
                try {
                        byte[] encryptedData  = AES.aesEncrypt(masterPassword,
                                cleartext);

                        int senddatlengh = encryptedData.length+ 8 ;
                        byte[] sendbuf = new byte[senddatlengh+20];
                        int totallengh = senddatlengh  ;
                        sendbuf[0] = 'T';
                        sendbuf[1] = 'P';
                        // Command code and length go high byte first, and only the low 16 bits of
                        // each are kept.
                        sendbuf[2] = (byte)((cmdcode &  0xffff) /256);
                        sendbuf[3] = (byte)(cmdcode);
                        sendbuf[4] = (byte)(((encryptedData.length) & 0xffff) /256);
                        sendbuf[5] = (byte)(encryptedData.length);
                        System.arraycopy(encryptedData,0,sendbuf, 6 ,encryptedData.length);
                        int crc_len = encryptedData.length + 6 ;
                        int key = CRC16_Check(sendbuf,crc_len);
                        sendbuf[crc_len] = (byte )(key/256);
                        sendbuf[crc_len+1] = (byte )(key);
                        BTLockController.sendtodevice(mservins,sendbuf, totallengh);

                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * A packet starting with 'T','P' resets the state and starts a frame; any other packet is
         * placed at offset pagindex * 20. Returns 1 only for the packet that completes a frame
         * whose CRC matches and which decrypts, otherwise 0. Example: a header length of 48 gives
         * pagnum 56; two packets copy 20 bytes each (pagnum 36, then 16), and the third copies 16
         * and checks bytes 0-53 against bytes 54-55.
         */
        public  static int  getprocese(byte[] data, String stringdata) {

              // a packet starting with "TP" begins a new frame
              if ((data[0] == 0x54) && (data[1] == 0x50))
              {
                pagindex =0;
                  cmdcode =0;
                      paglengh = ((data[4]&0xff)*256)+(data[5]&0xff);
                      pagnum = paglengh + 8;
                        for (int i = 0 ; i < 500 ; i ++ ) recbuf[i]= 0;
              } else
              {
                      pagindex ++ ;
              }

                       if ( pagnum > 20 )
                        {
                                // While more than 20 bytes remain, a full 20-byte packet is
                                // copied, so data must hold at least 20 bytes here.
                                System.arraycopy(data,0,recbuf,pagindex * 20,20);
                                pagnum = pagnum - 20;
                        } else if (pagnum > 0 ) {

                                System.arraycopy(data,0,recbuf,pagindex * 20,pagnum);

                                int crc = CRC16_Check(recbuf,paglengh+6);
                                int crcc = (recbuf[paglengh+6] &0xff )*256 + ( recbuf[paglengh+7] &0xff );
                                if ( crc == crcc ) {
                                        try {
                                                byte[] jsondata = new byte[paglengh];
                                                System.arraycopy(recbuf,6,jsondata,0,paglengh);
                                                // aesDecrypt is static, so the call resolves on the
                                                // class and never uses mAES.
                                                decjson = mAES.aesDecrypt(masterPassword,jsondata);

                                        }catch (Exception e) {
                                                e.printStackTrace();
                                                return 0;   }

                                        cmdcode = (recbuf[2] & 0xff) *256 + (recbuf[3] & 0xff);
                                        return 1;
                                }

                        }

             return 0;
        }
        /**
         * Reflected CRC-16 with initial value 0xFFFF, polynomial 0xA001 and no final XOR (the
         * Modbus variant). Sending and the receive check both depend on this exact variant.
         */
        private static int CRC16_Check(byte[] data, int size)
        {
                int wCRCin = 0xFFFF;
                char wCPoly = 0xA001;
                for (int i = 0; i < size;i++ )
                {
                        int value = data[i];
                        if (value <0) value = value + 256;
                        wCRCin ^= (value & 0xff);
                        for(int j = 0; j < 8; j++)
                        {
                                if ((wCRCin & 0x01) == 0x01)
                                {
                                        wCRCin = ((wCRCin >> 1) ^ wCPoly);
                                }
                                else
                                {
                                        wCRCin = wCRCin >> 1;
                                }
                        }
                }
                wCRCin &= 0xffff;
                return wCRCin;
        }
}
