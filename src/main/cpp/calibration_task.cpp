// CalibrationTask's natives: photos of a chessboard of boardRows x boardCols squares, whose
// (boardCols - 1) x (boardRows - 1) inner corners calibrate the camera with cv::calibrateCamera.
#include "common.hpp"
#include "com_evrirex_imgproc_CalibrationTask.h"

#include <opencv2/calib3d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

#include <cmath>

using namespace evrirex;

namespace {

struct Calibration {
  std::mutex mutex;
  cv::Size imgSize;
  cv::Size patternSize;  // inner corners: per row, per column
  PhotoStore photos;
  std::map<int, std::vector<cv::Point2f>> corners;
  cv::Mat K = cv::Mat::zeros(3, 3, CV_64F);
  cv::Mat distCoeff = cv::Mat::zeros(5, 1, CV_64F);
};

Calibration gCalib;

}  // namespace

JNIEXPORT void JNICALL Java_com_evrirex_imgproc_CalibrationTask_initNative(
    JNIEnv *env, jobject, jint imgHeight, jint imgWidth, jint boardRows, jint boardCols, jstring tempDir) {
  gCalib.photos.reset(toString(env, tempDir), "calib_");
  std::lock_guard<std::mutex> lock(gCalib.mutex);
  gCalib.imgSize = cv::Size(imgWidth, imgHeight);
  gCalib.patternSize = cv::Size(boardCols - 1, boardRows - 1);
  gCalib.corners.clear();
  gCalib.K = cv::Mat::zeros(3, 3, CV_64F);
  gCalib.distCoeff = cv::Mat::zeros(5, 1, CV_64F);
}

JNIEXPORT jint JNICALL Java_com_evrirex_imgproc_CalibrationTask_saveImageNative(JNIEnv *env, jobject, jbyteArray data) {
  return gCalib.photos.save(env, data);
}

// True when the photo has the task's size and the board's inner corners are all found in it.
JNIEXPORT jboolean JNICALL Java_com_evrirex_imgproc_CalibrationTask_preProcessImageNative(JNIEnv *, jobject, jint imgId) {
  std::string path = gCalib.photos.path(imgId);
  cv::Mat gray = path.empty() ? cv::Mat() : cv::imread(path, cv::IMREAD_GRAYSCALE);
  cv::Size imgSize, patternSize;
  {
    std::lock_guard<std::mutex> lock(gCalib.mutex);
    imgSize = gCalib.imgSize;
    patternSize = gCalib.patternSize;
  }
  if (gray.empty() || gray.size() != imgSize) {
    return JNI_FALSE;
  }
  std::vector<cv::Point2f> found;
  if (!cv::findChessboardCorners(gray, patternSize, found,
                                 cv::CALIB_CB_ADAPTIVE_THRESH | cv::CALIB_CB_NORMALIZE_IMAGE | cv::CALIB_CB_FAST_CHECK)) {
    return JNI_FALSE;
  }
  cv::cornerSubPix(gray, found, cv::Size(5, 5), cv::Size(-1, -1),
                   cv::TermCriteria(cv::TermCriteria::EPS + cv::TermCriteria::COUNT, 30, 0.01));
  std::lock_guard<std::mutex> lock(gCalib.mutex);
  gCalib.corners[imgId] = found;
  return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_evrirex_imgproc_CalibrationTask_getTaskStepNumberNative(JNIEnv *, jobject) {
  return 1;
}

// The one step: the camera matrix and distortion from every photo whose corners were found.
JNIEXPORT jboolean JNICALL Java_com_evrirex_imgproc_CalibrationTask_doTaskStepNative(JNIEnv *, jobject) {
  std::lock_guard<std::mutex> lock(gCalib.mutex);
  if (gCalib.corners.empty()) {
    return JNI_FALSE;
  }
  std::vector<cv::Point3f> board;
  for (int row = 0; row < gCalib.patternSize.height; ++row) {
    for (int col = 0; col < gCalib.patternSize.width; ++col) {
      board.emplace_back(static_cast<float>(col), static_cast<float>(row), 0.f);
    }
  }
  std::vector<std::vector<cv::Point3f>> objectPoints;
  std::vector<std::vector<cv::Point2f>> imagePoints;
  for (auto &entry : gCalib.corners) {
    objectPoints.push_back(board);
    imagePoints.push_back(entry.second);
  }
  try {
    cv::Mat K, distCoeff;
    std::vector<cv::Mat> rvecs, tvecs;
    double error = cv::calibrateCamera(objectPoints, imagePoints, gCalib.imgSize, K, distCoeff, rvecs, tvecs);
    if (!std::isfinite(error) || !cv::checkRange(K) || !cv::checkRange(distCoeff)) {
      return JNI_FALSE;
    }
    gCalib.K = K;
    gCalib.distCoeff = distCoeff.reshape(1, static_cast<int>(distCoeff.total()));
  } catch (const cv::Exception &) {
    return JNI_FALSE;
  }
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evrirex_imgproc_CalibrationTask_stopNative(JNIEnv *, jobject) {
  gCalib.photos.removeAll();
  std::lock_guard<std::mutex> lock(gCalib.mutex);
  gCalib.corners.clear();
}

// imgSize: height, width; K: 3 x 3, row-major; distCoeff: k1, k2, p1, p2, k3.
JNIEXPORT void JNICALL Java_com_evrirex_imgproc_CalibrationTask_getOutputDataNative(
    JNIEnv *env, jobject, jintArray imgSize, jfloatArray K, jfloatArray distCoeff) {
  std::lock_guard<std::mutex> lock(gCalib.mutex);
  jint size[2] = {gCalib.imgSize.height, gCalib.imgSize.width};
  env->SetIntArrayRegion(imgSize, 0, 2, size);
  float k[9], dist[5] = {0.f, 0.f, 0.f, 0.f, 0.f};
  for (int i = 0; i < 9; ++i) {
    k[i] = static_cast<float>(gCalib.K.at<double>(i / 3, i % 3));
  }
  for (int i = 0; i < 5 && i < static_cast<int>(gCalib.distCoeff.total()); ++i) {
    dist[i] = static_cast<float>(gCalib.distCoeff.at<double>(i));
  }
  env->SetFloatArrayRegion(K, 0, 9, k);
  env->SetFloatArrayRegion(distCoeff, 0, 5, dist);
}
