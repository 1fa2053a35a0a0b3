/*
 * Runs a full-screen touch toy that draws onto an offscreen ARGB bitmap through a canvas kept for
 * it, and shows that bitmap in a custom view. A menu drawn by pintab waits for the first tap, and
 * the height of that tap picks one of three modes: cracks only, cracks plus growing sprites taken
 * from a fixed pool, or white random-walk lines from the Cdestru pool over a fading overlay image.
 * After that, each tap can play a sound, launch a sprite and draw a radiating crack pattern into
 * the bitmap, so the cracks build up. A 50 ms loop on the main thread steps the walkers every
 * sixth tick and invalidates the view, and onDraw composites the layers each frame. onResume
 * brings the menu back and holds a wake lock.
 */
package com.peltevik.andrbroken;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class AndrBroken extends Activity {

    /**
     * Set to true by the load listener once sample s1 has decoded, and cleared in onDestroy.
     */
    boolean loaded1=false;
    SoundPool soundPool;

    int s1;
    float volume;

    /**
     * Screen-sized offscreen bitmap. All lasting drawing goes here through mCanvas, and onDraw
     * copies it to the view each frame.
     */
    Bitmap mbm;
    Bitmap mbandro,mbandro01;
    Bitmap mbquemado;

    /**
     * Coordinates of the last ACTION_DOWN.
     */
    float mx,my;

    Canvas mCanvas;

    /**
     * mrr covers the whole screen and is the target for stretching the overlay image. mround is
     * reused for every menu button box.
     */
    RectF mrr;
    RectF mround;

    AndrBrokenview myview;

    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeLock;

    Handler handler;

    Paint paint,paint1,paint2,paintd,painte,paintquemado;

    float xmax,ymax;
    /**
     * Scale from a 600x1100 reference layout. For example, a 1080x2200 screen gives escalax 1.8
     * and escalay 2.
     */
    float escalax,escalay;
    /**
     * 0 while the menu is shown and 1 once a mode has been chosen.
     */
    int inicia;

    boolean esandroid;
    boolean esdest;
    /**
     * Tick countdown that makes the walkers move only when it reaches 0.
     */
    int destcount;

    float xant,yant,xfin,yfin;

    String mversion="2.0";

    int mcount;

    /**
     * Fixed sprite pool. A slot is reused whenever its status goes back to 0.
     */
    final int numandro=100;
    andro [] mandro= new andro [numandro];

    int numdestru=10;
    Cdestru[] mdestru=new Cdestru[numdestru];

    /**
     * status 1 means the sprite is active. color picks one of two bitmaps. xa,ya is the spawn
     * point, lado is the size, a and da are the rotation in degrees and its per-frame change, t
     * and dt are the phase of the vertical squash, and vx,vy is the per-frame step.
     */
    public static class andro
    {
        int status=0;
        int color;
        float x,y;
        float xa,ya;
        float lado;
        float a,da;
        float t,dt;
        float vx,vy;
    }

    /**
     * Decodes a raw resource into a Bitmap and closes the stream in finally, even if decoding
     * throws. An error on close is ignored. BitmapFactory returns null when it cannot decode the
     * data.
     */
    public Bitmap myloadbm(int nimage)
    {
        InputStream mis = getResources().openRawResource(nimage);
        Bitmap m_bi=null;

        try
        {
            m_bi = BitmapFactory.decodeStream(mis);
        }
        finally {
            try {
                mis.close();
            } catch (IOException e) {
            }
        }
        return m_bi;
    }

    /**
     * Channel helpers for packed ARGB ints: getb takes bits 0-7, getg bits 8-15 and getr bits
     * 16-23.
     */
    public int getb(int px,int []gbbm){
        return (gbbm[px]) & 0xff;
    }

    public int getg(int px,int []gbbm){
        return ((gbbm[px])>>8) & 0xff;
    }

    public int getr(int px,int []gbbm){
        return ((gbbm[px])>>16) & 0xff;
    }


    /**
     * Copies the whole bitmap into an int array in row-major order and picks a random end index.
     * It then raises the alpha of up to about 128*escalay rows of pixels before that index by 48,
     * capping at 255, and writes the array back. The run can wrap across rows. Example: alpha 20
     * becomes 68, and after five runs it is capped at 255.
     */
    public void oscurece()
    {
        int cr,cg,cb,ca;
        int x,x2;
        int [] gbbm;
        int mancho=(int)(xmax),malto=(int)(ymax);
        gbbm=new int [mancho*malto];
        mbm.getPixels(gbbm, 0, mancho, 0, 0, mancho, malto);
        x=(int)(gbbm.length*Math.random());
        // The start of the run is clamped to 0, so a run near the top is shorter.
        x2=x-(int)(xmax*128*escalay*Math.random());
        if (x2<0) x2=0;
        // raise the alpha of a random run of pixels ending at x
        for(;x2<x;x2++)
        {
            cr=getr(x2,gbbm);
            cg=getg(x2,gbbm);
            cb=getb(x2,gbbm);
            ca=(gbbm[x2]>>24)&0xff;
            ca=ca+48;
            if (ca>255) ca=255;
            gbbm[x2]=(ca<<24)|(cr<<16)|(cg<<8)|cb;
        }

        mbm.setPixels(gbbm, 0, mancho, 0, 0, mancho, malto);
    }


    /**
     * Silent until the load listener has seen s1; loaded1 is cleared again in onDestroy.
     */
    public void toca1()
    {
        if (loaded1) {
            float leftVolume = volume;
            float rightVolume = volume;
            int priority = 1;
            int no_loop = 0;
            float normal_playback_rate = 1.0f;
            // Priority 1, no looping, normal rate. Any exception from play is swallowed.
            try {
                soundPool.play(s1, leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
            }
            catch (Exception ex)
            {}
        }
    }


    @SuppressLint("InvalidWakeLockTag")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tied to the main looper, so every run the loop reposts through this handler touches the
        // view and bitmap on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        myview=new AndrBroken.AndrBrokenview(this);
        myview.setBackgroundColor(Color.TRANSPARENT);
        setContentView(myview);

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Created here but acquired only in onResume.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());

        xmax=getResources().getDisplayMetrics().widthPixels;
        ymax=getResources().getDisplayMetrics().heightPixels;

        escalax=xmax/600;
        escalay=ymax/1100;

        inicia=0;
        esandroid=false;
        esdest=false;
        destcount=0;

        volume = 1f;

        // Both branches allow at most one stream, so a new play can cut off a sound that is still
        // playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .build();
        }
        else
        {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }

        // Registered before load, so the completion callback cannot be missed.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                if (sampleId==s1) loaded1=true;
            }
        });

        s1 = soundPool.load(this, R.raw.glassb, 1);

        mrr=new RectF();
        mround=new RectF();

        mrr.left=0;
        mrr.right=xmax;
        mrr.top=0;
        mrr.bottom=ymax;

        // Called before the bitmaps are created because it only needs xmax and ymax.
        inicia();

        mcount=0;

        mbandro=myloadbm(R.raw.andro);
        mbandro01=myloadbm(R.raw.andror);
        mbquemado=myloadbm(R.raw.quemado);

        // The pool objects must exist before resetandro writes to them.
        for(int i=0;i<numandro;i++){
            mandro[i]=new andro();
        }

        resetandro();

        mbm= Bitmap.createBitmap((int)(xmax), (int)(ymax), Bitmap.Config.ARGB_8888);
        //create a Canvas from mbm to draw on
        mCanvas= new Canvas(mbm);
        mCanvas.drawColor(Color.argb(200,50,50,150));

        paintquemado=new Paint();
        // Starts fully transparent. onDraw sets its alpha from alfaquem each frame.
        paintquemado.setAlpha(0);

        painte=new Paint();
        painte.setColor(Color.rgb(250, 250, 100));
        painte.setTextSize(16*escalax);

        paint=new Paint();
        paint.setColor(Color.rgb(180, 140, 140));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.ITALIC));
        paint.setTextSize(32*escalax);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Gets no settings here because pintab sets its color and width for each crack.
        paint1=new Paint();

        paint2=new Paint();
        paint2.setColor(Color.rgb(50, 50, 70));
        paint2.setStrokeWidth(4*escalax);

        paintd=new Paint();
        // Cdestru reads escalax when it is built, so this must run after the scale factors are
        // set.
        for(int i=0;i<numdestru;i++){
            mdestru[i]=new Cdestru(i);
        }

        // Only ACTION_DOWN does anything, but every event is reported as consumed.
        myview.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    mx=event.getX();
                    my=event.getY();

                    if (inicia==0){
                        AndrBroken.this.esdest=false;
                        AndrBroken.this.esandroid=false;
                        // vertical centres of the menu buttons drawn by pintab
                        float yr1=((ymax/2-escalay*40-200*escalay)+(ymax/2+24*escalay-200*escalay))/2;
                        float yr1a=((ymax/2-escalay*40)+(ymax/4-200*escalay)+ymax/2+24*escalay+ymax/4-200*escalay)/2;
                        float yr1b=(yr1a+(ymax/2-escalay*40+ymax/4-200*escalay+ymax/4+ymax/2+24*escalay+ymax/4-200*escalay+ymax/4)/2)/2;
                        // This empty branch leaves both flags false, which is crack-only mode.
                        if (my<(yr1+yr1a)/2){
                        } else if (my<yr1b){
                            AndrBroken.this.esandroid=true;
                            } else {
                            for(int i=0;i<numdestru;i++)
                            {
                                mdestru[i].inidestru(xmax*Math.random(),ymax*Math.random());
                            }
                            AndrBroken.this.esdest=true;
                        }
                        // setPixels replaces each pixel, alpha included, instead of blending over
                        // the menu.
                        int [] gbbm;
                        int mancho=(int)(xmax),malto=(int)(ymax);
                        gbbm=new int [mancho*malto];
                        mbm.getPixels(gbbm, 0, mancho, 0, 0, mancho, malto);
                        // clear the menu with a faint translucent tint
                        for(int i=0;i<gbbm.length;i++)
                        {
                            gbbm[i]=(20<<24)|(50<<16)|(50<<8)|(20);
                        }
                        mbm.setPixels(gbbm, 0, mancho, 0, 0, mancho, malto);
                        // paint is shared by the bitmap blit in onDraw, by pintab and by
                        // Cdestru.calcu, so the blur and alpha set here carry over into those
                        // until it is changed again.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                            {
                            if (AndrBroken.this.esdest)
                            {
                                AndrBroken.this.paint.setMaskFilter(new BlurMaskFilter(2*escalax, BlurMaskFilter.Blur.NORMAL));
                                AndrBroken.this.paint.setAlpha(50);
                            }
                        }
                        // Returns before any crack is drawn, so the tap that picks a mode draws
                        // nothing else.
                        inicia=1;
                        return true;
                    }


                    if (!AndrBroken.this.esdest)
                    {
                        toca1();
                    }

                    if (AndrBroken.this.esandroid)
                    {
                        buscaandro(mx, my);
                    }

                    if (!AndrBroken.this.esdest)
                    {
                        // Draws into the lasting bitmap, so each tap's cracks stay until the menu
                        // is redrawn.
                        myview.pintab(mCanvas, paint, event.getX(), event.getY());
                    }
                    myview.invalidate();
                }
                return true;
            }

        });

        // The first run happens on the thread hilo. Every run then reposts itself through handler
        // every 50 ms until onDestroy removes it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                    if (inicia==1) {
                        if ((esdest)&&(destcount==0)){
                            for(int i=0;i<numdestru;i++){
                                mdestru[i].calcu(mCanvas);
                            }
                        }

                        // destcount goes from 0 to -1, is reset to 5, and then counts down to 0
                        // again, so the walkers move once every six ticks, about every 300 ms.
                        destcount--;
                        if (destcount<0) destcount=5;

                        myview.invalidate();
                    }
                handler.postDelayed(this, 50);
            }
        };

        Thread hilo=new Thread(runnable);
        hilo.start();

        // While inicia is 0, pintab draws only the menu and ignores the coordinates.
        myview.pintab(mCanvas, paint, xmax/6, ymax-xmax/6);

    }

    @SuppressLint("DrawAllocation")
    public class AndrBrokenview extends View {

        public AndrBrokenview(Context context) {
            super(context);
        }


        @SuppressLint("DrawAllocation")
        @Override
        protected void onDraw(Canvas canvas){
            // Layer order: the bitmap, then the overlay stretched to the screen with alpha
            // alfaquem, then the sprites. The sprites are drawn straight onto the view canvas, so
            // they do not stay between frames.
            canvas.drawBitmap(mbm, 0, 0, paint);
            if (esdest)
            {
                paintquemado.setAlpha(alfaquem);
                canvas.drawBitmap(mbquemado,null,mrr,paintquemado);
            }
            if (inicia==1){
                if (esandroid)
                {
                    calcuandro(canvas);
                }
            }
        }

        /**
         * While inicia is 0, it draws the title and the three menu buttons and returns. Otherwise
         * it draws one full turn of crack spokes around (mxx, myy).
         */
        public void pintab(Canvas canvas,Paint paint, double mxx, double myy)
        {
            // escalat is the base stroke width and mlong is the base spoke length.
            float escalat=1.5f*escalax;
            float mlong=140*escalax;
            double px,py,a,dx,dy,dx1,dx2,dy2,dy1;
            double lado,lado1;
            double ang,desv;
            double dxs,dys;
            double cx,cy,cx1,cy1;
            int rt;
            boolean vvuelta;

            px=mxx;
            py=myy;

            a=0;
            vvuelta=true;


            if (inicia==0){
                paint.setColor(Color.GRAY);
                String ss=getString(R.string.app_name)+", Version "+mversion;
                float anchotit=paint.measureText (ss);
                // Each line of text is centred by subtracting its measured width from the screen
                // width.
                mCanvas.drawText(ss, (xmax-anchotit)/2, ymax/6-50*escalay, paint);

                ss="(C) 2021 by Jane Doe";
                anchotit=paint.measureText (ss);
                mCanvas.drawText(ss, (xmax-anchotit)/2, ymax/6, paint);

                paint.setColor(Color.LTGRAY);
                ss=getString(R.string.mtext02);
                anchotit=paint.measureText (ss);
                mCanvas.drawText(ss, (xmax-anchotit)/2, 50*escalay, paint);

                // mround's left and right edges are set only from this first label's width and are
                // reused for the next two boxes. Each box is 64*escalay tall, with the text
                // baseline 40*escalay below its top.
                ss=getString(R.string.mtext00);
                anchotit=paint.measureText (ss)/2;
                mround.left=xmax/2-anchotit;
                mround.right=xmax/2+anchotit;
                mround.top=ymax/2-40*escalay-200*escalay;
                mround.bottom=ymax/2+24*escalay-200*escalay;
                paint.setColor(Color.rgb(100, 50, 150));
                mCanvas.drawRoundRect(mround, 8*escalax, 8*escalax, paint);
                paint.setColor(Color.rgb(200, 200, 140));
                mCanvas.drawText(ss, xmax/2-anchotit, ymax/2-200*escalay, paint);


                ss=getString(R.string.mtext01);
                anchotit=paint.measureText (ss)/2;
                mround.top=ymax/2-40*escalay+ymax/4-200*escalay;
                mround.bottom=ymax/2+24*escalay+ymax/4-200*escalay;
                paint.setColor(Color.rgb(100, 50, 150));
                mCanvas.drawRoundRect(mround, 8*escalax, 8*escalax, paint);
                paint.setColor(Color.rgb(200, 200, 140));
                mCanvas.drawText(ss, xmax/2-anchotit, ymax/2+ymax/4-200*escalay, paint);


                ss=getString(R.string.mtext03);
                anchotit=paint.measureText (ss)/2;
                mround.top=ymax/2-40*escalay+ymax/4-200*escalay+ymax/4;
                mround.bottom=ymax/2+24*escalay+ymax/4-200*escalay+ymax/4;
                paint.setColor(Color.rgb(200, 50, 150));
                mCanvas.drawRoundRect(mround, 8*escalax, 8*escalax, paint);
                paint.setColor(Color.rgb(200, 200, 140));
                mCanvas.drawText(ss, xmax/2-anchotit, ymax/2+ymax/4-200*escalay+ymax/4, paint);

                ss=getString(R.string.mtext04);
                // Measured with painte because it draws in the smaller yellow hint style.
                anchotit=painte.measureText (ss)/2;
                mCanvas.drawText(ss, xmax/2-anchotit, ymax/2+ymax/4-100*escalay+ymax/4, painte);

                return;
            }

            // draw cracks radiating around the touch point until a full turn is done
            while (vvuelta==true) {

                // The step angle lies between about 0.033 and 0.164 radians, which gives roughly
                // 38 to 190 spokes per turn.
                ang=(0.1+Math.PI*Math.random()/8)/3;

                // Spoke length is random up to 2*mlong. dx,dy is the spoke tip, dx1,dy1 is a spoke
                // of the same length rotated back by 2*ang, and dx2,dy2 is the point 1/8 of the
                // way out where the glow band starts.
                lado=mlong*Math.random()*2;
                dx=(float)Math.cos(a)*lado;
                dy=lado*(float)Math.sin(a);
                dx1=(float)Math.cos(a-2*ang)*lado;
                dy1=(float)Math.sin(a-2*ang)*lado;
                dx2=(float)Math.cos(a)*lado/8;
                dy2=(float)Math.sin(a)*lado/8;
                // rt is 0 to 69, so c is 180 to 249 and c+5 stays within 255.
                rt=(int)(70*Math.random());
                int c=180+rt;
                paint.setColor(Color.argb(c, c+5, c+5, c+5));
                paint.setStrokeWidth(escalat);

                paint1.setColor(Color.argb(c+5, c+5, c+5, c+5));
                paint1.setStrokeWidth((escalat*2)/3);

                paintd.setColor(Color.argb((int)(40*Math.random()), (150+rt)/2, (150+rt)/2, (150+rt)/2));

                paint2.setColor(Color.argb( 50+rt, 50+rt/3, 50+rt/3, 50+rt/3));

                paintd.setStrokeWidth(escalat*32);
                // A wide, faint band under the spoke gives a soft glow.
                canvas.drawLine((float)(mxx+dx2), (float)(myy+dy2), (float)(mxx+dx),(float)(myy+dy), paintd);

                px=mxx;
                py=myy;
                // Three jagged segments, each a quarter of lado long and turned by up to ±0.25
                // radians. Each is drawn three times: a dark shadow offset by 2*escalat, the main
                // line, and a thinner highlight offset by escalat.
                for(int i=0;i<3;i++)
                {
                    lado1=(lado/4);
                    desv=(0.5-Math.random())/2;
                    dxs=(float)(lado1*Math.cos(a+desv));
                    dys=(float)(lado1*Math.sin(a+desv));
                    canvas.drawLine((float)(px+escalat*2), (float)(py+escalat*2), (float)(px+dxs+escalat*2),(float)(py+dys+escalat*2),paint2);
                    canvas.drawLine((float)(px), (float)(py), (float)(px+dxs), (float)(py+dys), paint);
                    canvas.drawLine((float)(px+escalat), (float)(py+escalat), (float)(px+dxs+escalat),(float)(py+dys+escalat),paint1);
                    px=(float)(px+dxs);
                    py=(float)(py+dys);
                }

                // The last segment joins the jagged path to the exact tip, so every spoke ends at
                // (mxx+dx, myy+dy).
                canvas.drawLine((float)(px+escalat*2), (float)(py+escalat*2), (float)(dx+mxx+escalat*2),(float)(dy+myy+escalat*2),paint2);
                canvas.drawLine((float)(px), (float)(py), (float)(dx+mxx), (float)(dy+myy), paint);
                canvas.drawLine((float)(px+escalat), (float)(py+escalat), (float)(dx+mxx+escalat),(float)(dy+myy+escalat),paint1);

                // Joins the midpoint of this spoke to the midpoint of the rotated-back direction
                // to form a cross-link.
                cx=mxx+dx/2;
                cy=myy+dy/2;
                cx1=mxx+dx1/2;
                cy1=myy+dy1/2;
                canvas.drawLine((float)(cx+escalat*2), (float)(cy+escalat*2), (float)(cx1+escalat*2),(float)(cy1+escalat*2),paint2);
                canvas.drawLine((float)(cx), (float)(cy), (float)(cx1), (float)(cy1), paint);


                px=(float)(mxx+dx);
                py=(float)(myy+dy);

                // A thinner side branch from the tip. Its cos and sin use separate random offsets,
                // so its direction is not a plain rotation of the spoke.
                paint.setStrokeWidth(escalat/2);
                lado1=mlong*Math.random();
                dx=(float)Math.cos(a+Math.random())*lado1;
                dy=lado1*(float)Math.sin(a-Math.random());
                canvas.drawLine((float)(px+escalat*2), (float)(py+escalat*2), (float)(px+dx+escalat*2),(float)(py+dy+escalat*2),paint2);
                canvas.drawLine((float)(px), (float)(py), (float)(px+dx), (float)(py+dy), paint);


                // Since ang is never below about 0.033, the loop ends after at most about 190
                // spokes.
                a=a+ang;
                if (a>(2*Math.PI))
                {
                    vvuelta=false;
                }
            }

        }

    }


    /**
     * Frees every slot and resets all colors to 0. Then it marks random slots with color 1. The
     * indices run from 0 to 98 and can repeat, so one to three slots are marked.
     */
    public void resetandro(){
        for(int i=0;i<numandro;i++){
            mandro[i].status=0;
            mandro[i].color=0;
        }
        // three randomly chosen androids use the alternate bitmap
        mandro[(int)(Math.random()*99)].color=1;
        mandro[(int)(Math.random()*99)].color=1;
        mandro[(int)(Math.random()*99)].color=1;
    }

    /**
     * Fills only the first free slot and does nothing if all 100 are active. The sprite starts at
     * size 2*escalax, turns by -4 to 4 degrees per frame, and drifts one pixel per frame on each
     * axis away from the screen centre, following the quadrant of the tap.
     */
    public void buscaandro(float mx,float my){
        int i;

        for(i=0;i<numandro;i++){
            if ((mandro[i].status==0)){
                mandro[i].status=1;
                mandro[i].x=mx;mandro[i].y=my;mandro[i].xa=mx;mandro[i].ya=my;
                mandro[i].lado=2*escalax;
                mandro[i].a=0;mandro[i].t=0;
                mandro[i].da=(float)(4-Math.random()*8);
                mandro[i].dt=(float)(0.1-Math.random()*0.2);

                if (mx>xmax/2){
                    mandro[i].vx=1;
                } else {
                    mandro[i].vx=-1;
                }
                if (my>ymax/2){
                    mandro[i].vy=1;
                } else {
                    mandro[i].vy=-1;
                }

                return;
            }
        }
    }

    /**
     * rr is reused for every sprite. alfaquem is the overlay alpha: the walkers raise it and it
     * wraps to 0 after 255.
     */
    Rect rr=new Rect();
    int alfaquem=0;

    /**
     * Each active sprite is drawn in a box centred on x,y that is lado wide and lado*|cos t| tall,
     * which gives a flipping look. The rotation is undone right after the draw so later drawing on
     * the canvas is not turned.
     */
    public void calcuandro(Canvas canvas){
        int lx;
        for(int i=0;i<numandro;i++){
            if (mandro[i].status==1){
                lx=(int)(mandro[i].lado);
                rr.left=(int)(mandro[i].x)-lx/2;
                rr.right=(int)(mandro[i].x)+lx/2;
                rr.top=(int)(mandro[i].y)-(int)(mandro[i].lado*Math.abs(Math.cos(mandro[i].t))/2);
                rr.bottom=(int)(mandro[i].y)+(int)(mandro[i].lado*Math.abs(Math.cos(mandro[i].t))/2);
                canvas.rotate(mandro[i].a, mandro[i].x, mandro[i].y);
                if  (mandro[i].color==0){
                    canvas.drawBitmap(mbandro, null, rr, null);
                } else {
                    canvas.drawBitmap(mbandro01, null, rr, null);
                }
                canvas.rotate(-mandro[i].a, mandro[i].x, mandro[i].y);
                mandro[i].lado+=0.5f*escalax;
                mandro[i].x+=mandro[i].vx;
                mandro[i].y+=mandro[i].vy;
                mandro[i].a+=mandro[i].da;
                mandro[i].t+=mandro[i].dt;

                // spawn a new android once when this one passes the size threshold
                if (mandro[i].lado>100*escalax/1.8f){
                    if (mandro[i].lado<100*escalax/1.8f+0.6f*escalax){
                        buscaandro(mandro[i].xa,mandro[i].ya);
                    }
                }
                // Starting from 2*escalax and growing by 0.5*escalax per frame, a sprite is freed
                // after about 296 frames.
                if (mandro[i].lado>150*escalax){
                    mandro[i].status=0;
                }
            }
        }
    }

    /**
     * Sets each pair to one shared random point on the screen.
     */
    public void inicia(){
        xant=xfin=xmax*(float)Math.random();
        yant=yfin=ymax*(float)Math.random();
    }


    @Override
    protected void onResume() {
        super.onResume();
        esdest=false;
        esandroid=false;
        inicia=0;
        // Redraw the menu as onCreate left it, so the next tap picks from visible buttons.
        mCanvas.drawColor(Color.argb(200,50,50,150), PorterDuff.Mode.SRC);
        myview.pintab(mCanvas, paint, xmax/6, ymax-xmax/6);
        // The lock times out after 600000 ms (ten minutes). onPause releases it only if it is
        // still held.
        mWakeLock.acquire(600000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWakeLock.isHeld())
        {
            mWakeLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending callbacks stops the 50 ms loop.
        handler.removeCallbacksAndMessages(null);
        if (soundPool != null)
        {
            soundPool.release();
            soundPool=null;
        }
        loaded1=false;
    }


    /**
     * One random-walk line. ipos is its index in the pool, and mws is its stroke width.
     */
    public class Cdestru
    {
        double x,y,xa,ya,vx,vy;
        int mcount;
        float mws=escalax*1.5f;
        int ipos;

        public Cdestru(int ipos)
        {
            this.ipos=ipos;
        }

        /**
         * Setting both the current and previous points to the seed makes the first segment start
         * there. The random mcount from 0 to 9 staggers when the walkers restart.
         */
        public void inidestru(double x,double y)
        {
            xa=x; this.x=x;
            ya=y; this.y=y;
            mcount=(int)(Math.random()*10);
        }

        /**
         * Each step moves up to ±120 scale units on each axis (±216 px when escalax is 1.8) and
         * draws from the previous point. Starting from mcount m, a walker takes 11-m steps before
         * it reseeds and raises alfaquem.
         */
        public void calcu(Canvas cv)
        {
            mcount++;
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(mws);
            vx=(4-Math.random()*8)*escalax*30;
            vy=(4-Math.random()*8)*escalay*30;
            x+=vx;
            y+=vy;
            // Only the middle walker, at index 5, can darken the bitmap, with a 5% chance per
            // step.
            if (ipos==numdestru/2)
            {
                if (Math.random()>0.95)
                {
                    oscurece();
                }
            }
            cv.drawLine((float)xa, (float)ya, (float)x, (float)y, paint);
            xa=x; ya=y;
            if (mcount>10){
                inidestru(xmax*Math.random(),ymax*Math.random());
                alfaquem++;
                if (alfaquem>255) alfaquem=0;
            }
        }

    }


}
