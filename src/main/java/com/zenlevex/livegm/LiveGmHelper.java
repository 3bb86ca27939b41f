/*
 * Bridges native Android work to a Flutter UI through one method channel. setActivity must run
 * first, because it stores the activity and creates the channel that every send method checks. The
 * send methods forward strings under fixed method names; some post to the UI thread first, and all
 * either ignore the results or only log them. Alongside this, it routes permission requests
 * through PermissionHelper, copies a bundled model asset into the app's external files folder,
 * deletes a recorded PCM file, builds the JSON extra for WeChat payments, maps note names to key
 * numbers and uploads files by multipart POST. One shared instance comes from share().
 */
package com.zenlevex.livegm;

import android.Manifest;
import android.content.res.AssetManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.common.constant.SdkType;
import com.raldenex.note.NoteInfo;
import com.raldenex.peilian.IPermissionCallback;
import com.raldenex.peilian.MainActivity;
import com.raldenex.peilian.PermissionHelper;
import com.sellavex.wx.WeixinParam;
import com.zennolia.xsrmservice.AudioConfig;
import com.zennolia.xsrmservice.BatchResult;
import com.zennolia.xsrmservice.Controller;
import com.zennolia.xsrmservice.XSServiceEnums;
import com.zennolia.xsrmservice.audio.PeakDetector;
import com.zennolia.xsrmservice.audio.ProcessingHandler;
import com.zennolia.xsrmservice.interpreter.Interpreter;
import com.zennolia.xsrmservice.pitch.Recognizer;
import com.zennolia.xsrmservice.pitch2.RecogEngine;
import com.zennolia.xsrmservice.score.AudioFrame;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LiveGmHelper implements IPermissionCallback {
    /**
     * Created on the first call to share(); the constructor has package access, so code in other
     * packages gets the object only through share().
     */
    private static LiveGmHelper instance = null;


    /**
     * Set by setActivity and used to post to the UI thread, to find the external files folder and
     * assets, and as the host passed to PermissionHelper. Most methods use it without a null
     * check, so they need setActivity to have run first.
     */
    private MainActivity mActivity = null;

    // ----------------音符数据相关----------------
    private static ArrayList<String> mNotesString = new ArrayList<>();

    /**
     * Null until setActivity runs. Every send method tests it and does nothing while it is null,
     * so messages sent before then are dropped, not queued.
     */
    MethodChannel methodChannel_toFlutter = null;
    private boolean bStart = false;

    // ----------------实时识别----------------
    private static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private final ArrayList<NoteInfo> mNoteList = new ArrayList<>();
    private final HashMap<String, Integer> mVolumes = new HashMap<>();
    private Interpreter mInterpreter = null;
    private volatile boolean bRecording = false;
    private Thread mRecordThread = null;

    LiveGmHelper() {

    }

    public static LiveGmHelper share() {
        if (instance == null) {
            instance = new LiveGmHelper();
        }
        return instance;
    }

    public void setActivity(MainActivity activity) {
        mActivity = activity;
        Log.d("Dev", "setActivity:" + (activity != null ? "true" : "false"));
        // The channel is rebuilt on every call, so calling setActivity again with another activity
        // rebinds all sends to that activity's engine. The log line records only whether a
        // non-null activity was passed.
        methodChannel_toFlutter = new MethodChannel(mActivity.getFlutterEngineDelegate(), "toFlutterChannelName");
    }

    @Override
    public void onPermissionGranted(String[] permissions) {
        // Grants for requests made through requestPermsission arrive here, because that method
        // passes this object as the callback; they are forwarded to onPermissGrant.
        onPermissGrant();
    }

    public void prepareLive() {
        // The model copied into zenlevex/ (checkPermissionAndCopyModel), else the bundled asset.
        mInterpreter = Controller.loadModel(mActivity);
    }

    public void startLive() {
        if (bRecording) {
            return;
        }
        // Without the microphone permission the start waits: bStart remembers it until onPermissGrant.
        bStart = true;
        if (requestPermsission(new String[]{Manifest.permission.RECORD_AUDIO})) {
            onPermissGrant();
        }
    }

    public void stopLive() {
        bStart = false;
        bRecording = false;
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordThread = null;
        }
    }

    public void onNotes(String[] notes) {
        // Each detected set of notes replaces the current one and goes to Flutter note by note.
        mNotesString.clear();
        mNoteList.clear();
        for (String note : notes) {
            mNotesString.add(note);
            mNoteList.add(getNoteInfo(note, mVolumes.containsKey(note) ? mVolumes.get(note) : 0));
            onSingleNote(note);
        }
    }

    // 有权限
    private void onPermissGrant() {
        if (!bStart) {
            return;
        }
        bStart = false;
        if (mInterpreter == null) {
            prepareLive();
        }
        final AudioRecord recorder = Controller.openMicrophone(MediaRecorder.AudioSource.MIC);
        if (recorder == null) {
            return;
        }
        final Recognizer recognizer = new Recognizer(mInterpreter, new RecogEngine());
        recognizer.setMode(XSServiceEnums.InstrumentType.XS_Acoustic_Piano_REAL);
        recognizer.setSampleRate(Controller.CAPTURE_RATE);
        recognizer.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 24) {
                    onBatch((BatchResult) msg.obj);
                }
            }
        });
        final PeakDetector detector = Controller.detectorFor(recognizer, new ProcessingHandler());
        final int count = AudioConfig.blockSize / 2;
        final File pcm = new File(mActivity.getExternalFilesDir(null), "zenlevex/record_paino.pcm");
        pcm.getParentFile().mkdirs();
        recognizer.start();
        detector.start();
        bRecording = true;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Records 16-bit little-endian mono PCM into record_paino.pcm and feeds the detector.
                long start = System.currentTimeMillis();
                long samples = 0;
                try (FileOutputStream out = new FileOutputStream(pcm)) {
                    while (bRecording) {
                        short[] buf = new short[count];
                        int n = recorder.read(buf, 0, count);
                        if (n <= 0) {
                            continue;
                        }
                        ByteBuffer bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
                        bytes.asShortBuffer().put(buf, 0, n);
                        out.write(bytes.array());
                        detector.enqueue(new AudioFrame(buf, start + samples * 1000 / Controller.CAPTURE_RATE));
                        samples += n;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                recorder.stop();
                recorder.release();
                detector.requestStop();
                recognizer.requestStop();
            }
        }, "LiveGm");
        mRecordThread.start();
    }

    // 识别结果: 琴键序号 (A0 = 0) 转成 "4C" 这样的音名, 音量取识别强度
    private void onBatch(BatchResult result) {
        String[] notes = new String[result.keys.size()];
        int i = 0;
        mVolumes.clear();
        for (int key : new TreeSet<>(result.keys)) {
            int code = key + 21;
            notes[i] = (code / 12 - 1) + NOTE_NAMES[code % 12];
            mVolumes.put(notes[i], (int) Math.max(1, Math.min(127, Math.round(result.getScore(key) * 127))));
            i++;
        }
        onNotes(notes);
    }

    public ArrayList<NoteInfo> getNoteList() {
        return new ArrayList<>(mNoteList);
    }

    @Override
    public void onPermissionDecline(String[] permissions) {
        bStart = false;
    }

    // 向所有flutter发送消息
    public void invokeFlutterMethod_toAllFlutter(String msg) {
        if (methodChannel_toFlutter != null) {
            // Invokes "fluMethod" on the caller's own thread, without posting to the UI thread as
            // payRes and the other result senders do. Flutter platform channels are meant to be
            // used from the main thread, so callers need to be on it already. Success and error
            // are only logged.
            methodChannel_toFlutter.invokeMethod("fluMethod", msg, new MethodChannel.Result() {
                @Override
                public void success(Object o) {
                    Log.i("success", "success");
                }

                @Override
                public void error(String s, String s1, Object o) {
                    Log.e("error", s + "---->" + s1);
                }

                @Override
                public void notImplemented() {

                }
            });
        }
    }

    // 向flutter发送练习消息
    public void invokeFlutterMethod_toPractice(String msg) {
        if (methodChannel_toFlutter != null) {
            // Works like invokeFlutterMethod_toAllFlutter but under the method name
            // "fluMethodPractice", so the Flutter side can tell practice messages apart.
            methodChannel_toFlutter.invokeMethod("fluMethodPractice", msg, new MethodChannel.Result() {
                @Override
                public void success(Object o) {
                    Log.i("success", "success");
                }

                @Override
                public void error(String s, String s1, Object o) {
                    Log.e("error", s + "---->" + s1);
                }

                @Override
                public void notImplemented() {

                }
            });
        }
    }

    // 向flutter发送每日练习消息
    public void invokeFlutterMethod_toDailyPractice() {
        if(methodChannel_toFlutter != null){
            // Sends the fixed string "--" as the argument, so the Flutter side receives no caller
            // data, only the method name "fluMethodDailyPractice".
            methodChannel_toFlutter.invokeMethod("fluMethodDailyPractice", "--", new MethodChannel.Result() {
                @Override
                public void success(Object res) {
                    Log.i("success", "success");
                }

                @Override
                public void error(String s, String s1, Object o) {
                    Log.e("error", s+ "---->" + s1);
                }

                @Override
                public void notImplemented() {

                }
            });
        }
    }

    //获取支付其他参数
    public String getPayOther(int type) {
        JSONObject other = new JSONObject();
        // Only the WeChat SDK id gets extra fields, as a JSON object holding the WeChat app id,
        // e.g. {"appId":"<id>"}. Any other type returns the empty string rather than "{}".
        if (type == SdkType.SDK_WX.getSdkId()) {
            other.put("appId", WeixinParam.getAppId());
            return other.toJSONString();
        }
        return "";
    }

    //回调给flutter 支付结果
    public void payRes(final String isSuc) {
        if (methodChannel_toFlutter != null) {
            // Posts to the UI thread before invoking "payRes", so payment callbacks running on
            // other threads can call it. The null check happens before posting, and the Flutter
            // reply is ignored.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    methodChannel_toFlutter.invokeMethod("payRes", isSuc, new MethodChannel.Result() {
                        @Override
                        public void success(Object o) {

                        }

                        @Override
                        public void error(String s, String s1, Object o) {

                        }

                        @Override
                        public void notImplemented() {

                        }
                    });
                }
            });
        }
    }

    //回调给flutter 单音符
    public void onSingleNote(final String data) {
        if (methodChannel_toFlutter != null) {
            // Forwards one note's data under "singleNote"; like payRes, it moves to the UI thread
            // and discards the reply.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    methodChannel_toFlutter.invokeMethod("singleNote", data, new MethodChannel.Result() {
                        @Override
                        public void success(Object o) {

                        }

                        @Override
                        public void error(String s, String s1, Object o) {

                        }

                        @Override
                        public void notImplemented() {

                        }
                    });
                }
            });
        }
    }

    //回调给flutter 打开相册
    public void openPhoto(final String res) {
        if (methodChannel_toFlutter != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject other = new JSONObject();
                    // Sends res unchanged under "openPhoto" from the UI thread; the Flutter reply
                    // is not used.
                    methodChannel_toFlutter.invokeMethod("openPhoto", res, new MethodChannel.Result() {
                        @Override
                        public void success(Object o) {

                        }

                        @Override
                        public void error(String s, String s1, Object o) {

                        }

                        @Override
                        public void notImplemented() {

                        }
                    });
                }
            });
        }
    }

    //回调给flutter 分享
    public void doShare(final String res) {
        if (methodChannel_toFlutter != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject other = new JSONObject();
                    // Sends res unchanged under "doShare" from the UI thread; as with openPhoto,
                    // the reply is not used.
                    methodChannel_toFlutter.invokeMethod("doShare", res, new MethodChannel.Result() {
                        @Override
                        public void success(Object o) {

                        }

                        @Override
                        public void error(String s, String s1, Object o) {

                        }

                        @Override
                        public void notImplemented() {

                        }
                    });
                }
            });
        }
    }

    //删除pcm文件
    public void deletePcmFile() {
        // The path is the app's external files folder plus /zenlevex/record_paino.pcm. fileIsExists
        // both tests for the file and deletes it, so the log line appears only when there was a
        // file to delete.
        String pcmPath = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/zenlevex/" + "record_paino.pcm";
        if (fileIsExists(pcmPath)) {
            Log.i("file", "已删除成功");
        }
    }

    /**
     * Despite its name, this deletes an existing file. It returns false when the path is missing
     * or an exception is thrown, and true whenever the file existed, whatever delete() itself
     * returned.
     */
    public boolean fileIsExists(String strFile) {
        try {
            File f = new File(strFile);
            if (!f.exists()) {
                return false;
            } else {
                f.delete();
                return true;
            }

        } catch (Exception e) {
            return false;
        }
    }

    public boolean requestPermsission(String[] permisspions){
        // Returns whatever PermissionHelper reports and passes this object as the callback, so
        // later grant or decline results arrive at onPermissionGranted or onPermissionDecline
        // above.
        return PermissionHelper.share().checkAndRequestPermission(permisspions, mActivity, this);
    }

    public String getNotesListString() {
        // Joins the shared static note list with commas and no trailing comma: ["4C","4E"] gives
        // "4C,4E", a single item gives just that item, and an empty list gives an empty string.
        String strs = "";
        for (int i = 0; i < mNotesString.size(); i++) {
            strs += mNotesString.get(i);
            if (i != mNotesString.size() - 1) {
                strs += ",";
            }
        }

        return strs;
    }

    public void checkPermissionAndCopyModel() {
        // Storage read and write permissions are requested together in one call.
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        };
        PermissionHelper permHelper = PermissionHelper.share();
        // copyToSdcard runs when checkAndRequestPermission returns true, and also from the
        // anonymous callback's onPermissionGranted. A decline does nothing, so the model is not
        // copied in that case.
        if(permHelper.checkAndRequestPermission(permissions, mActivity, new IPermissionCallback() {
            @Override
            public void onPermissionGranted(String[] strings) {
                copyToSdcard();
            }

            @Override
            public void onPermissionDecline(String[] strings) {

            }
        })) {
            copyToSdcard();
        }
    }

    // copy the model file from assets
    private String copyToSdcard() {
        // The target folder is the app's external files folder plus /zenlevex/, the same folder
        // deletePcmFile uses. mkdirs also creates any missing parent folders.
        String dir = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/zenlevex/";
        File fileDir = new File(dir);
        Log.d("Dev", "dir:" + dir);
        if (!fileDir.exists()) {
            Log.d("Dev", "dir not exist !");
            fileDir.mkdirs();
        }

        // Names of the assets to copy; each is written under the same name in dir, so adding a
        // name here copies one more asset.
        String[] filesNames = {"piano-model.tflite"};

        for (int i = 0; i < filesNames.length; i++) {
            String fileName = filesNames[i];
            String filepathLocal = dir + "/" + fileName;
            File file = new File(filepathLocal);
            try {

                //获取assets资源管理器
                AssetManager assetManager = mActivity.getResources().getAssets();

                //通过管理器打开文件并读取
                try (InputStream inputStream = assetManager.open(fileName);
                     // FileOutputStream truncates an existing file, so each call replaces the
                     // earlier copy with the asset's current bytes.
                     FileOutputStream fos = new FileOutputStream(filepathLocal)) {

                    byte[] buffer = new byte[8192];
                    int count = 0;
                    // read returns the number of bytes read, or -1 at the end of the stream, so
                    // the loop writes each chunk of up to 8192 bytes and stops at the end.
                    while ((count = inputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                    }

                    fos.flush();
                }
            } catch (IOException e) {
                // An IOException is printed and the loop moves on to the next name, so one failed
                // asset does not stop the others; the caller gets no sign of the failure.
                e.printStackTrace();
            }
        }

        // Returns only the folder path, not a result for each file; checkPermissionAndCopyModel
        // ignores it.
        return dir;
    }

    private NoteInfo getNoteInfo(String code, int volume) {
        // Builds a NoteInfo from a note name and a volume. The name goes through getNoteCode, so
        // an unknown name gives code 0.
        NoteInfo ret = new NoteInfo();
        ret.code = getNoteCode(code);
        ret.volume = volume;
        return ret;
    }

    private int getNoteCode(String code) {
        // Maps a name made of an octave digit, a letter and an optional sharp to a key number that
        // rises by one per semitone. The range runs from "0A" (or a bare "A") = 21 up to "8C" =
        // 108, following standard MIDI note numbering. The octave digit changes at C, so "3B" =
        // 59, "4C" = 60 and "4A" = 69. Matching is exact and case-sensitive: flats, lowercase and
        // unknown names return 0, and a null name throws NullPointerException.
        if (code.equals("0A") || code.equals("A")) {
            return 21;
        } else if (code.equals("0A#") || code.equals("A#")) {
            return 22;
        } else if (code.equals("0B") || code.equals("B")) {
            return 23;
        } else if (code.equals("1C")) {
            return 24;
        } else if (code.equals("1C#")) {
            return 25;
        } else if (code.equals("1D")) {
            return 26;
        } else if (code.equals("1D#")) {
            return 27;
        } else if (code.equals("1E")) {
            return 28;
        } else if (code.equals("1F")) {
            return 29;
        } else if (code.equals("1F#")) {
            return 30;
        } else if (code.equals("1G")) {
            return 31;
        } else if (code.equals("1G#")) {
            return 32;
        } else if (code.equals("1A")) {
            return 33;
        } else if (code.equals("1A#")) {
            return 34;
        } else if (code.equals("1B")) {
            return 35;
        } else if (code.equals("2C")) {
            return 36;
        } else if (code.equals("2C#")) {
            return 37;
        } else if (code.equals("2D")) {
            return 38;
        } else if (code.equals("2D#")) {
            return 39;
        } else if (code.equals("2E")) {
            return 40;
        } else if (code.equals("2F")) {
            return 41;
        } else if (code.equals("2F#")) {
            return 42;
        } else if (code.equals("2G")) {
            return 43;
        } else if (code.equals("2G#")) {
            return 44;
        } else if (code.equals("2A")) {
            return 45;
        } else if (code.equals("2A#")) {
            return 46;
        } else if (code.equals("2B")) {
            return 47;
        } else if (code.equals("3C")) {
            return 48;
        } else if (code.equals("3C#")) {
            return 49;
        } else if (code.equals("3D")) {
            return 50;
        } else if (code.equals("3D#")) {
            return 51;
        } else if (code.equals("3E")) {
            return 52;
        } else if (code.equals("3F")) {
            return 53;
        } else if (code.equals("3F#")) {
            return 54;
        } else if (code.equals("3G")) {
            return 55;
        } else if (code.equals("3G#")) {
            return 56;
        } else if (code.equals("3A")) {
            return 57;
        } else if (code.equals("3A#")) {
            return 58;
        } else if (code.equals("3B")) {
            return 59;
        } else if (code.equals("4C")) {
            return 60;
        } else if (code.equals("4C#")) {
            return 61;
        } else if (code.equals("4D")) {
            return 62;
        } else if (code.equals("4D#")) {
            return 63;
        } else if (code.equals("4E")) {
            return 64;
        } else if (code.equals("4F")) {
            return 65;
        } else if (code.equals("4F#")) {
            return 66;
        } else if (code.equals("4G")) {
            return 67;
        } else if (code.equals("4G#")) {
            return 68;
        } else if (code.equals("4A")) {
            return 69;
        } else if (code.equals("4A#")) {
            return 70;
        } else if (code.equals("4B")) {
            return 71;
        } else if (code.equals("5C")) {
            return 72;
        } else if (code.equals("5C#")) {
            return 73;
        } else if (code.equals("5D")) {
            return 74;
        } else if (code.equals("5D#")) {
            return 75;
        } else if (code.equals("5E")) {
            return 76;
        } else if (code.equals("5F")) {
            return 77;
        } else if (code.equals("5F#")) {
            return 78;
        } else if (code.equals("5G")) {
            return 79;
        } else if (code.equals("5G#")) {
            return 80;
        } else if (code.equals("5A")) {
            return 81;
        } else if (code.equals("5A#")) {
            return 82;
        } else if (code.equals("5B")) {
            return 83;
        } else if (code.equals("6C")) {
            return 84;
        } else if (code.equals("6C#")) {
            return 85;
        } else if (code.equals("6D")) {
            return 86;
        } else if (code.equals("6D#")) {
            return 87;
        } else if (code.equals("6E")) {
            return 88;
        } else if (code.equals("6F")) {
            return 89;
        } else if (code.equals("6F#")) {
            return 90;
        } else if (code.equals("6G")) {
            return 91;
        } else if (code.equals("6G#")) {
            return 92;
        } else if (code.equals("6A")) {
            return 93;
        } else if (code.equals("6A#")) {
            return 94;
        } else if (code.equals("6B")) {
            return 95;
        } else if (code.equals("7C")) {
            return 96;
        } else if (code.equals("7C#")) {
            return 97;
        } else if (code.equals("7D")) {
            return 98;
        } else if (code.equals("7D#")) {
            return 99;
        } else if (code.equals("7E")) {
            return 100;
        } else if (code.equals("7F")) {
            return 101;
        } else if (code.equals("7F#")) {
            return 102;
        } else if (code.equals("7G")) {
            return 103;
        } else if (code.equals("7G#")) {
            return 104;
        } else if (code.equals("7A")) {
            return 105;
        } else if (code.equals("7A#")) {
            return 106;
        } else if (code.equals("7B")) {
            return 107;
        } else if (code.equals("8C")) {
            return 108;
        }

        // Fallback for any unmatched name. It lies outside the table's 21 to 108 range, so callers
        // can test for it.
        return 0;
    }

    public static void uploadFileToServer(final String url, String filePath,
                                          final String token, String type, Callback listener) {
        // Static and independent of the shared instance; each upload builds its own OkHttpClient.
        OkHttpClient client = new OkHttpClient.Builder().build();
        File srcFile = new File(filePath);
        // The whole file is sent as one part named "files" with media type image/jpg, whatever its
        // real type, followed by the plain form fields "type" and "token".
        RequestBody filBody = RequestBody.create(srcFile, MediaType.parse("image/jpg"));
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("files", srcFile.getName(), filBody)
                .addFormDataPart("type", type)
                .addFormDataPart("token", token)
                .build();
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        try {
            // enqueue runs the POST asynchronously on OkHttp's own threads. The method therefore
            // returns at once, and listener receives the response or failure on those threads, not
            // on the UI thread.
            client.newCall(request).enqueue(listener);
        } catch (Exception e) {
            // Only exceptions thrown synchronously by enqueue are caught here; network failures go
            // to the listener's onFailure.
            e.printStackTrace();
        }

    }

}
