/*
 * Drives a small full-screen dialog flow for uploading a score and for actions that need the
 * network. A byte state picks what paint draws, onResponse moves between states on key codes
 * compared with respOk and respFail, and isDone reports state 99 once the flow is finished.
 * Connecting, uploading and the state 9 confirmation each start a thread (RetryTask, SubmitTask,
 * ResultTask). In the connecting states, paint polls Network.isConnected on each call and advances
 * the flow itself. A shared instance comes from getInstance, and font, sizes and midlet must be
 * set before painting or launching pages.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ScoreSubmitter {

    /** The score to be submitted */
    private int score;

    /** The state of this action */
    private byte state;

    /** A HCI font for drawing a user interface */
    public Font font;
    /**
     * Row spacing and screen size that paint uses for layout; nothing in this class assigns them.
     */
    public int lineHeight;
    public int screenWidth;
    public int screenHeight;

    /** A reference to the MIDlet for this application */
    public MIDlet midlet;

    private static ScoreSubmitter instance = null;

    /**
     * Key codes for confirm and back, assigned from outside; onResponse compares incoming codes
     * against them.
     */
    public static int respOk;
    public static int respFail;

    /**
     * Counter for the connecting dots, kept in 0..14 by paint and reset to 0 when a wait starts.
     */
    private int animTick = 0;

    /**
     * paint shows the success line for 1 and the failure line for 2; the initial -1 shows only the
     * back label.
     */
    public byte result = -1;

    public static ScoreSubmitter getInstance() {
        if (instance == null) instance = new ScoreSubmitter();
        return instance;
    }

    /**
     * Starts a RetryTask thread; paint notices success by polling Network.isConnected.
     */
    private void startConnectThread() {
        new Thread(new RetryTask(this)).start();
    }

    /** Asks to go online when there is no network. */
    public final void checkNetwork() {
        if (!Network.isConnected()) {
            this.state = 5;//显示无网络，是否联网?
        }
    }
    /**
     * When connected, opens ResultPage and ends with state 99; otherwise it asks first, and a yes
     * in state 7 opens the page.
     */
    public final void openResultPage() {

        if (!Network.isConnected()) {
            this.state = 7;//联网获取排行结果
        }else{
            Launcher.show(midlet, new ResultPage());
            this.state = 99;
        }
    }
    /**
     * Exits through Launcher when connected; otherwise it asks, and a yes in state 9 starts
     * ResultTask.
     */
    public final void exitGame() {

        if (!Network.isConnected()) {
            this.state = 9;//联网退出游戏
        }else{
            Launcher.exit(midlet);
        }
    }
    /**
     * Shows the sending screen and uploads the points on a SubmitTask thread; the call returns at
     * once.
     */
    public final void startUpload(int points) {
        this.state = (byte) 2;
        new Thread(new SubmitTask(this, points)).start();
    }

    /**
     * Entry to the upload dialog: stores the score and shows the upload question.
     */
    public final void setScore(int newScore) {
        this.state = 1;
        this.score = newScore;
    }

    /**
     * Handles a key for the current state; states without a case, such as the waiting states 2, 6,
     * 8, 10 and 12, ignore keys.
     */
    public final void onResponse(int keyCode) {
        switch (this.state) {
            case 1://显示是否上传
                this.handleResponse(keyCode);
                break;
            case 3://显示成绩上传结果
                // The result screen only reacts to back.
                if (keyCode == ScoreSubmitter.respFail) {
                    this.state = 99;//返回
                }
                break;
            case 5://显示无网络，是否联网?
                if (keyCode == ScoreSubmitter.respFail) {
                    this.state = 99;//返回
                }
                else if (keyCode == ScoreSubmitter.respOk) {
                    this.animTick = 0;
                    this.state = 6;//联网中
                    this.startConnectThread();
                }
                break;					
            case 7://显示是否联网?
                if (keyCode == ScoreSubmitter.respFail) {
                    this.state = 99;//返回
                }
                else if (keyCode == ScoreSubmitter.respOk) {
                    this.animTick = 0;
                    this.state = 8;//联网获取排行
                    // The connect thread and ResultPage start together, so the page is shown while
                    // state 8 is still waiting.
                    if(!Network.isConnected()){
                        this.startConnectThread();						
                    }
                    Launcher.show(midlet, new ResultPage());
                }
                break;
            case 9://退出，显示是否联网?
                if (keyCode == ScoreSubmitter.respFail) {
                    this.state = 99;//返回
                }
                else if (keyCode == ScoreSubmitter.respOk) {
                    this.animTick = 0;
                    this.state = 10;//联网退出
					new Thread(new ResultTask(this)).start();
                }
                break;
            case 11://显示无网络，是否联网?
                if (keyCode == ScoreSubmitter.respFail) {
                    this.state = 99;//返回
                }
                else if (keyCode == ScoreSubmitter.respOk) {
                    this.animTick = 0;
                    this.state = 12;//联网后上传成绩
                    if(!Network.isConnected()){
                        this.startConnectThread();						
                    }						
                }
                break;
        }
    }

    /**
     * Manages the upload process.
     */
    private void handleResponse(int keyCode) {
        if (keyCode == ScoreSubmitter.respOk) {
            // Without a network the flow detours through states 11 and 12; paint calls this method
            // again with respOk once connected, which starts the upload.
            if(!Network.isConnected()){
                this.state = 11;//显示无网络，是否联网?
            }
            else{
                this.state = 2;//上传成绩中
                startUpload(score);
                // startUpload sets state 2 and returns once the thread is started, so this
                // assignment takes effect immediately and the result screen shows while the upload
                // runs.
                this.state = 3;//显示成绩上传结果
            }
        } else if (keyCode == ScoreSubmitter.respFail) {
            this.state = 99;//返回
        }
    }
    public final boolean isDone() {        
        if (this.state == 99) {
            return true;
        }
        return false;
    }

    /**
     * Draws the screen for the current state and, in the connecting states, also advances the
     * flow, so it must keep being called for them to finish; any state not listed, including 99,
     * draws nothing.
     */
    public final void paint(Graphics g) {
        if (this.state == 1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString("当前积分" + this.score + ",", 0, lineHeight, Graphics.LEFT|Graphics.TOP);
            g.drawString("是否上传成绩？", 0, lineHeight * 2, Graphics.LEFT|Graphics.TOP);
            g.drawString("选择 是 提交成绩", 0, lineHeight * 3, Graphics.LEFT|Graphics.TOP);
            g.drawString("选择 否 返回游戏",0, lineHeight * 4, Graphics.LEFT|Graphics.TOP);
            // Confirm label at the bottom left, back label at the bottom right.
            g.drawString("是",0,screenHeight-lineHeight,Graphics.LEFT|Graphics.TOP);
            g.drawString("否",screenWidth,screenHeight,Graphics.RIGHT|Graphics.BOTTOM);
            return;
        }
        if (this.state ==2) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString("数据发送中...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER|Graphics.TOP);
            return;
        }
        if (this.state == 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(font);
            g.setColor(0xffffff);
            if (this.result == 1) {
                g.drawString("积分上传成功", 0, lineHeight, Graphics.LEFT|Graphics.TOP);
            } else if (this.result == 2) {
                g.drawString("积分上传失败", 0, lineHeight, Graphics.LEFT|Graphics.TOP);
            }
            g.drawString("返回",screenWidth,screenHeight,Graphics.RIGHT|Graphics.BOTTOM);
            return;
        }
        if (this.state == 5 || this.state==7 || this.state==9 || this.state==11) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("是否联网?", screenWidth / 2, screenHeight / 2-15, Graphics.HCENTER|Graphics.TOP);
            g.drawString("确认",0,screenHeight-lineHeight,Graphics.LEFT|Graphics.TOP);
            g.drawString("返回",screenWidth,screenHeight,Graphics.RIGHT|Graphics.BOTTOM);
            return;
        }
        if (this.state == 6) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // animTick runs 0..14: below 5 it draws one dot, below 10 two, otherwise three; for
            // example, 7 shows two dots.
            this.animTick++;
            this.animTick = animTick % 15;
            g.setColor(0xffffff);
            if (this.animTick < 5) {
                g.drawString("联网中.", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else if (this.animTick < 10) {
                g.drawString("联网中..", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawString("联网中...", screenWidth / 2 - 40, screenHeight / 2 - 15, Graphics.LEFT|Graphics.TOP);
            }
            // Once connected, this wait ends with state 99.
            if(Network.isConnected()){
                this.state = 99;//返回
            }
            return;
        }

        if (this.state == 12) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.animTick++;
            this.animTick = animTick % 15;
            g.setColor(0xffffff);
            if (this.animTick < 5) {
                g.drawString("联网中.", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else if (this.animTick < 10) {
                g.drawString("联网中..", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawString("联网中...", screenWidth / 2 - 40, screenHeight / 2 - 15, Graphics.LEFT|Graphics.TOP);
            }
            // Once connected, repeats a yes to the upload question, which goes on to startUpload.
            if(Network.isConnected()){
                this.handleResponse(ScoreSubmitter.respOk);
            }
            return;
        }
        if (this.state == 8) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.animTick++;
            this.animTick = animTick % 15;
            g.setColor(0xffffff);
            if (this.animTick < 5) {
                g.drawString("联网中.", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else if (this.animTick < 10) {
                g.drawString("联网中..", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawString("联网中...", screenWidth / 2 - 40, screenHeight / 2 - 15, Graphics.LEFT|Graphics.TOP);
            }
            if(Network.isConnected()){
                this.state = 99;//返回
            }
            return;
        }
        if (this.state ==10) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.animTick++;
            this.animTick = animTick % 15;
            g.setColor(0xffffff);
            if (this.animTick < 5) {
                g.drawString("联网中.", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else if (this.animTick < 10) {
                g.drawString("联网中..", screenWidth / 2 - 40, screenHeight / 2 -15, Graphics.LEFT|Graphics.TOP);
            } else {
                g.drawString("联网中...", screenWidth / 2 - 40, screenHeight / 2 - 15, Graphics.LEFT|Graphics.TOP);
            }
            // The state 10 wait also ends with 99 as soon as a connection is seen, whatever the
            // ResultTask thread is doing.
            if(Network.isConnected()){
                this.state = 99;
            }
            return;
        }
    }
}
