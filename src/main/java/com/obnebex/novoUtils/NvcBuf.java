/*
 * Holds one process-wide set of preallocated byte buffers, a transition bitmap, a popup state and
 * a four-digit PIN. getInstance builds the object on its first call and returns that same object
 * afterwards. The getters return the arrays themselves, so every caller reads and writes the same
 * memory.
 */
package com.obnebex.novoUtils;

import android.graphics.Bitmap;

import java.security.SecureRandom;
import java.util.Random;

public class NvcBuf {
    
    public static final int IMAGE_POPUP_STATUS_PAUSE = 0;
    
    private static NvcBuf instance = null;
    
    /**
     * 1024*1024 = 1,048,576 bytes; the screen buffer and both swap buffers use this size, about 3
     * MiB together.
     */
    public final int MAXIUM_SCREEN_BUF_LEN = 1024*1024 * 1; // byte
    public final int MAXIUM_AUDIO_BUF_LEN = 8 * 1024; // byte
    public final int MAXIUM_POLLING_BUF_LEN = 1024*1000 * 2; // byte
    public final int MAXIUM_PREVIEW_BUF_LEN = 1024*500; // byte
    public final int MAXIUM_MAC_ADDRESS_INFO_BUF_LEN = 2*1024;
    
    public Bitmap m_transitionScreen = null;    
    
    private int m_popupState = IMAGE_POPUP_STATUS_PAUSE;    
    
    private final int MIN_PIN_CODE = 1000;
    private final int MAX_PIN_CODE = 9999;
    private int m_currentPINCode = 0;
    
    private byte[] m_bufScreen;
    private byte[] m_bufAudio; 
    private byte[] m_swap_buf_1;
    private byte[] m_swap_buf_2;
    private byte[] m_reset_password_info_buf;
    
    
    /*----------------------------------------------------
     * NvcBuf
     *---------------------------------------------------*/
    private NvcBuf() {
        // All five arrays are allocated once here and never replaced, so their lengths stay fixed
        // for the life of the instance.
        try {
            m_bufScreen = new byte[MAXIUM_SCREEN_BUF_LEN];
            m_bufAudio = new byte[MAXIUM_AUDIO_BUF_LEN];   
            m_swap_buf_1 = new byte[MAXIUM_SCREEN_BUF_LEN];
            m_swap_buf_2 = new byte[MAXIUM_SCREEN_BUF_LEN];
            m_reset_password_info_buf = new byte[MAXIUM_MAC_ADDRESS_INFO_BUF_LEN];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static NvcBuf getInstance() {
        if (instance == null) {
            instance = new NvcBuf();
        }

        return instance;
    }
    
    public byte[] getScreenBuf() {
        return m_bufScreen;
    }
    
    public byte[] getAudioBuf() {
        return m_bufAudio;
    }
    
    public byte[] getSwapBuf1() {
        return m_swap_buf_1;
    }
    
    public byte[] getSwapBuf2() {
        return m_swap_buf_2;
    }
    
    public byte[] getResetPasswordInfoBuf() {
        return m_reset_password_info_buf;
    }
    
    public Bitmap getTransitionScreen() {
        return m_transitionScreen;
    }
    
    public void setTransitionState(int m_State) {
        m_popupState = m_State;
    }    
    
    public int getTransitionState() {
        return m_popupState;
    }
    
    public void generatePINCode() {
        Random rd = new SecureRandom ();
        // nextInt(9000) yields 0..8999, so the PIN falls in 1000..9999 and always has four digits.
        m_currentPINCode = MIN_PIN_CODE + rd.nextInt(MAX_PIN_CODE - MIN_PIN_CODE + 1);    
    }
    
    public int getPINCode() {
        // Zero means not yet generated; the range never yields 0, so the first call fixes a PIN
        // that stays until generatePINCode replaces it.
        if (m_currentPINCode == 0) {
           Random rd = new SecureRandom ();
           m_currentPINCode = MIN_PIN_CODE + rd.nextInt(MAX_PIN_CODE - MIN_PIN_CODE + 1);       
        }
        
        return m_currentPINCode;
    }
}
