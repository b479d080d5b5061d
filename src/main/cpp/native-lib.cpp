// The app's native library: page detection, perspective crop and enhancement over OpenCV Mats.
// Every Mat arrives as the address of a cv::Mat (org.opencv.core.Mat.nativeObj).
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>
#include <vector>

namespace {

// Converts a 1, 3 or 4 channel image (as the app hands them: gray, RGB, RGBA) to gray.
cv::Mat toGray(const cv::Mat &src) {
    cv::Mat gray;
    if (src.channels() == 4) cv::cvtColor(src, gray, cv::COLOR_RGBA2GRAY);
    else if (src.channels() == 3) cv::cvtColor(src, gray, cv::COLOR_RGB2GRAY);
    else gray = src.clone();
    return gray;
}

// Orders four corners as top-left, top-right, bottom-left, bottom-right.
void orderCorners(const std::vector<cv::Point> &pts, cv::Point out[4]) {
    out[0] = out[1] = out[2] = out[3] = pts[0];
    for (const cv::Point &p : pts) {
        if (p.x + p.y < out[0].x + out[0].y) out[0] = p;   // smallest sum: top-left
        if (p.x - p.y > out[1].x - out[1].y) out[1] = p;   // largest x-y: top-right
        if (p.y - p.x > out[2].y - out[2].x) out[2] = p;   // largest y-x: bottom-left
        if (p.x + p.y > out[3].x + out[3].y) out[3] = p;   // largest sum: bottom-right
    }
}

// The largest convex four-corner outline in the image (at least 1/20 of its area), or false.
bool findPageQuad(const cv::Mat &image, cv::Point corners[4]) {
    if (image.empty()) return false;
    cv::Mat gray = toGray(image);
    cv::GaussianBlur(gray, gray, cv::Size(5, 5), 0);
    cv::Mat edges;
    cv::Canny(gray, edges, 50, 150);
    cv::dilate(edges, edges, cv::Mat(), cv::Point(-1, -1), 1);

    std::vector<std::vector<cv::Point>> contours;
    cv::findContours(edges, contours, cv::RETR_LIST, cv::CHAIN_APPROX_SIMPLE);

    double minArea = image.cols * (double) image.rows / 20.0;
    double bestArea = 0;
    std::vector<cv::Point> best;
    for (const auto &contour : contours) {
        std::vector<cv::Point> approx;
        cv::approxPolyDP(contour, approx, 0.02 * cv::arcLength(contour, true), true);
        if (approx.size() != 4 || !cv::isContourConvex(approx)) continue;
        double area = std::fabs(cv::contourArea(approx));
        if (area >= minArea && area > bestArea) {
            bestArea = area;
            best = approx;
        }
    }
    if (best.empty()) return false;
    orderCorners(best, corners);
    return true;
}

jobject newQuad(JNIEnv *env, bool found, const cv::Point c[4]) {
    jclass quadClass = env->FindClass("com/dallero/blackboard/model/KDIQuad");
    jmethodID ctor = env->GetMethodID(quadClass, "<init>", "(ZIIIIIIII)V");
    return env->NewObject(quadClass, ctor, (jboolean) found,
                          c[0].x, c[0].y, c[1].x, c[1].y, c[2].x, c[2].y, c[3].x, c[3].y);
}

jobject deviceQuad(JNIEnv *env, jlong imageAddr) {
    cv::Point corners[4] = {};
    bool found = findPageQuad(*(cv::Mat *) imageAddr, corners);
    return newQuad(env, found, corners);
}

int quadInt(JNIEnv *env, jobject quad, const char *getter) {
    jclass quadClass = env->GetObjectClass(quad);
    return env->CallIntMethod(quad, env->GetMethodID(quadClass, getter, "()I"));
}

// Contrast-limited adaptive histogram equalisation over 8x8 tiles. The app's level (1..5) is
// doubled into CLAHE's clip limit: at 1 CLAHE barely changes an image, and a higher limit gives
// more contrast.
void clahe(const cv::Mat &gray, cv::Mat &out, int level) {
    cv::Ptr<cv::CLAHE> equalizer = cv::createCLAHE(2.0 * std::max(level, 1), cv::Size(8, 8));
    equalizer->apply(gray, out);
}

} // namespace

extern "C" {

JNIEXPORT jobject JNICALL
Java_com_dallero_blackboard_activities_CameraCaptureActivity_getDeviceQuad(JNIEnv *env, jobject, jlong imageAddr) {
    return deviceQuad(env, imageAddr);
}

JNIEXPORT jobject JNICALL
Java_com_dallero_blackboard_activities_CameraPreviewActivity_getDeviceQuad(JNIEnv *env, jobject, jlong imageAddr) {
    return deviceQuad(env, imageAddr);
}

// Straightens the quad (in image pixels) into a rectangle as wide as its longer horizontal edge
// and as tall as its longer vertical edge.
JNIEXPORT void JNICALL
Java_com_dallero_blackboard_activities_CameraPreviewActivity_getCroppedAndWarpedImage(
        JNIEnv *env, jobject, jlong imageAddr, jobject quad, jlong resultAddr) {
    cv::Mat &image = *(cv::Mat *) imageAddr;
    cv::Mat &result = *(cv::Mat *) resultAddr;
    cv::Point2f tl(quadInt(env, quad, "getTopLeftX"), quadInt(env, quad, "getTopLeftY"));
    cv::Point2f tr(quadInt(env, quad, "getTopRightX"), quadInt(env, quad, "getTopRightY"));
    cv::Point2f bl(quadInt(env, quad, "getBottomLeftX"), quadInt(env, quad, "getBottomLeftY"));
    cv::Point2f br(quadInt(env, quad, "getBottomRightX"), quadInt(env, quad, "getBottomRightY"));

    int width = (int) std::lround(std::max(cv::norm(tr - tl), cv::norm(br - bl)));
    int height = (int) std::lround(std::max(cv::norm(bl - tl), cv::norm(br - tr)));
    width = std::max(width, 1);
    height = std::max(height, 1);

    cv::Point2f src[4] = {tl, tr, br, bl};
    cv::Point2f dst[4] = {{0, 0}, {(float) (width - 1), 0}, {(float) (width - 1), (float) (height - 1)},
                          {0, (float) (height - 1)}};
    cv::Mat transform = cv::getPerspectiveTransform(src, dst);
    cv::warpPerspective(image, result, transform, cv::Size(width, height), cv::INTER_LINEAR,
                        cv::BORDER_REPLICATE);
}

// Colour enhancement (positive levels): equalises the lightness of an RGBA/RGB image with the
// level as clip limit, keeping its colours. The result has the input's channel count.
JNIEXPORT void JNICALL
Java_com_dallero_blackboard_viewmodel_EnhanceVM_enhanceImage(JNIEnv *, jobject, jlong imageAddr, jint clipLimit,
                                                             jlong resultAddr) {
    cv::Mat &image = *(cv::Mat *) imageAddr;
    cv::Mat &result = *(cv::Mat *) resultAddr;
    if (image.channels() == 1) {
        clahe(image, result, clipLimit);
        return;
    }
    cv::Mat rgb, lab;
    if (image.channels() == 4) cv::cvtColor(image, rgb, cv::COLOR_RGBA2RGB);
    else rgb = image;
    cv::cvtColor(rgb, lab, cv::COLOR_RGB2Lab);
    std::vector<cv::Mat> planes;
    cv::split(lab, planes);
    clahe(planes[0], planes[0], clipLimit);
    cv::merge(planes, lab);
    cv::cvtColor(lab, rgb, cv::COLOR_Lab2RGB);
    if (image.channels() == 4) cv::cvtColor(rgb, result, cv::COLOR_RGB2RGBA);
    else result = rgb;
}

// Grayscale enhancement (negative levels, given as their magnitude): equalises a gray image with
// the level as clip limit; the result is gray as RGBA.
JNIEXPORT void JNICALL
Java_com_dallero_blackboard_viewmodel_EnhanceVM_enhanceImageGrayscale(JNIEnv *, jobject, jlong imageAddr,
                                                                      jint clipLimit, jlong resultAddr) {
    cv::Mat gray = toGray(*(cv::Mat *) imageAddr);
    cv::Mat enhanced;
    clahe(gray, enhanced, clipLimit);
    cv::cvtColor(enhanced, *(cv::Mat *) resultAddr, cv::COLOR_GRAY2RGBA);
}

// Gray negative of the image: a dark board with light writing becomes a light page with dark
// writing. The result is single-channel.
JNIEXPORT void JNICALL
Java_com_dallero_blackboard_utilities_EnhanceGrayScaleTask_invertImage(JNIEnv *, jobject, jlong imageAddr,
                                                                       jlong resultAddr) {
    cv::bitwise_not(toGray(*(cv::Mat *) imageAddr), *(cv::Mat *) resultAddr);
}

} // extern "C"
