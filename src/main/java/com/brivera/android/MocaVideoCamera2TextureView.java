package com.brivera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * A TextureView that keeps a width:height ratio when measured. A ratio of 0 on either side turns
 * this off, and negative values are rejected.
 */
public class MocaVideoCamera2TextureView extends TextureView
{
    private int mRatioWidth = 0;
    private int mRatioHeight = 0;

    public MocaVideoCamera2TextureView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public MocaVideoCamera2TextureView(Context context)
    {
        this(context, null);
    }

    public MocaVideoCamera2TextureView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
    *@brief   이미지 비율 설정
    *@param   widthRatio     가로 비율
    *@param   heightRatio    세로 비율
    **/
    public void setAspectRatio(int widthRatio, int heightRatio)
    {
        // 가로/세로 비율이 음수인 경우
        if (widthRatio < 0 || heightRatio < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        // 가로/세로 비율을 적용하고
        this.mRatioWidth = widthRatio;
        this.mRatioHeight = heightRatio;
        // UI를 새로 그린다.
        requestLayout();
    }

    @Override
    /**
    *@brief  크기 측정
    **/
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 가로 사이즈와 세로 사이즈를 받아서
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // 비율을 설정 안한 경우 그대로 크기 적용
        if (this.mRatioWidth == 0 || this.mRatioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // 비율을 설정한 경우, 받은 사이즈와 주어진 비율을 기반으로 가로 세로 씨즈 결정
        if (width < height * this.mRatioWidth / this.mRatioHeight) {
            // Fits the largest box with the ratio inside the given space. A 1080x1920 space with a
            // 480:640 ratio gives 1080x1440, because 1920*480/640 = 1440 would be wider than 1080.
            setMeasuredDimension(width, width * this.mRatioHeight / this.mRatioWidth);
        } else {
            setMeasuredDimension(height * this.mRatioWidth / this.mRatioHeight, height);
        }
    }
}
