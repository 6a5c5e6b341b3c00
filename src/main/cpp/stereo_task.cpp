// StereoTask's natives. A plain stereo, not a full reconstruction: the camera moves sideways to the
// right between the first and the second photo, cv::StereoSGBM finds each pixel's sideways
// disparity, and a grid over the pixels with a valid disparity becomes the mesh, with depth
// f / disparity for a unit baseline, x and y from K, and the first photo as its texture.
#include "common.hpp"
#include "com_evrirex_imgproc_StereoTask.h"

#include <opencv2/calib3d.hpp>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

using namespace evrirex;

namespace {

const int STEP_DISPARITY = 0;
const int STEP_MESH = 1;
const int STEP_N = 2;
// GL draws the mesh with 16-bit indices.
const int MAX_VERTEX_N = 65535;

struct Stereo {
  std::mutex mutex;
  cv::Size imgSize;
  cv::Mat K;
  cv::Mat distCoeff;
  PhotoStore photos;
  std::map<int, cv::Mat> undistorted;  // BGR, by photo id
  int step = 0;
  cv::Mat disparity;  // CV_32F, pixels; not above 0 where no match was found
  Mesh mesh;
};

Stereo gStereo;

bool computeDisparity() {
  if (gStereo.undistorted.size() < 2) {
    return false;
  }
  cv::Mat first, second;
  cv::cvtColor(gStereo.undistorted.begin()->second, first, cv::COLOR_BGR2GRAY);
  cv::cvtColor(std::next(gStereo.undistorted.begin())->second, second, cv::COLOR_BGR2GRAY);
  const int blockSize = 5;
  int disparityN = ((first.cols / 8) + 15) / 16 * 16;
  cv::Ptr<cv::StereoSGBM> sgbm = cv::StereoSGBM::create(0, disparityN, blockSize, 8 * blockSize * blockSize,
                                                        32 * blockSize * blockSize, 1, 0, 10, 100, 2);
  cv::Mat fixedPoint;
  sgbm->compute(first, second, fixedPoint);
  fixedPoint.convertTo(gStereo.disparity, CV_32F, 1. / cv::StereoMatcher::DISP_SCALE);
  return true;
}

bool buildMesh() {
  const cv::Mat &disparity = gStereo.disparity;
  if (disparity.empty()) {
    return false;
  }
  int width = disparity.cols, height = disparity.rows;
  int step = 4;
  while ((width / step + 1) * (height / step + 1) > MAX_VERTEX_N) {
    ++step;
  }
  int gridW = (width - 1) / step + 1, gridH = (height - 1) / step + 1;
  double fx = gStereo.K.at<double>(0, 0), fy = gStereo.K.at<double>(1, 1);
  double cx = gStereo.K.at<double>(0, 2), cy = gStereo.K.at<double>(1, 2);
  if (fx <= 0 || fy <= 0) {
    return false;
  }

  Mesh mesh;
  std::vector<int> index(gridW * gridH, -1);
  for (int i = 0; i < gridH; ++i) {
    for (int j = 0; j < gridW; ++j) {
      int x = j * step, y = i * step;
      float d = disparity.at<float>(y, x);
      if (d <= 0.f) {
        continue;
      }
      double z = fx / d;
      index[i * gridW + j] = mesh.vertexN();
      mesh.vertices.insert(mesh.vertices.end(),
                           {static_cast<float>((x - cx) * z / fx), static_cast<float>((y - cy) * z / fy),
                            static_cast<float>(z), (x + .5f) / width, (y + .5f) / height});
    }
  }
  for (int i = 0; i + 1 < gridH; ++i) {
    for (int j = 0; j + 1 < gridW; ++j) {
      int a = index[i * gridW + j], b = index[i * gridW + j + 1];
      int c = index[(i + 1) * gridW + j], d = index[(i + 1) * gridW + j + 1];
      if (a >= 0 && b >= 0 && c >= 0 && d >= 0) {
        mesh.triangles.insert(mesh.triangles.end(), {a, c, b, b, c, d});
      }
    }
  }
  if (mesh.triangles.empty()) {
    return false;
  }
  cv::cvtColor(gStereo.undistorted.begin()->second, mesh.texture, cv::COLOR_BGR2RGB);
  gStereo.mesh = std::move(mesh);
  return true;
}

}  // namespace

JNIEXPORT void JNICALL Java_com_evrirex_imgproc_StereoTask_initNative(
    JNIEnv *env, jobject, jint imgHeight, jint imgWidth, jfloatArray K, jfloatArray distCoeff, jstring tempDir) {
  gStereo.photos.reset(toString(env, tempDir), "stereo_");
  float k[9], dist[5];
  env->GetFloatArrayRegion(K, 0, 9, k);
  env->GetFloatArrayRegion(distCoeff, 0, 5, dist);
  std::lock_guard<std::mutex> lock(gStereo.mutex);
  gStereo.imgSize = cv::Size(imgWidth, imgHeight);
  cv::Mat(3, 3, CV_32F, k).convertTo(gStereo.K, CV_64F);
  cv::Mat(5, 1, CV_32F, dist).convertTo(gStereo.distCoeff, CV_64F);
  gStereo.undistorted.clear();
  gStereo.step = 0;
  gStereo.disparity.release();
  gStereo.mesh = Mesh();
}

JNIEXPORT jint JNICALL Java_com_evrirex_imgproc_StereoTask_saveImageNative(JNIEnv *env, jobject, jbyteArray img) {
  return gStereo.photos.save(env, img);
}

// Decodes the photo and takes out the lens distortion; false for a photo of another size.
JNIEXPORT jboolean JNICALL Java_com_evrirex_imgproc_StereoTask_preProcessImageNative(JNIEnv *, jobject, jint imgId) {
  std::string path = gStereo.photos.path(imgId);
  cv::Mat photo = path.empty() ? cv::Mat() : cv::imread(path, cv::IMREAD_COLOR);
  std::lock_guard<std::mutex> lock(gStereo.mutex);
  if (photo.empty() || photo.size() != gStereo.imgSize) {
    return JNI_FALSE;
  }
  cv::Mat undistorted;
  cv::undistort(photo, undistorted, gStereo.K, gStereo.distCoeff);
  gStereo.undistorted[imgId] = undistorted;
  return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_evrirex_imgproc_StereoTask_getTaskStepNumberNative(JNIEnv *, jobject) {
  return STEP_N;
}

JNIEXPORT jboolean JNICALL Java_com_evrirex_imgproc_StereoTask_doTaskStepNative(JNIEnv *, jobject) {
  std::lock_guard<std::mutex> lock(gStereo.mutex);
  bool done = false;
  try {
    if (gStereo.step == STEP_DISPARITY) {
      done = computeDisparity();
    } else if (gStereo.step == STEP_MESH) {
      done = buildMesh();
    }
  } catch (const cv::Exception &) {
    done = false;
  }
  ++gStereo.step;
  return done;
}

JNIEXPORT void JNICALL Java_com_evrirex_imgproc_StereoTask_stopNative(JNIEnv *, jobject) {
  gStereo.photos.removeAll();
  std::lock_guard<std::mutex> lock(gStereo.mutex);
  gStereo.undistorted.clear();
  gStereo.disparity.release();
  gStereo.mesh = Mesh();
  gStereo.step = 0;
}

JNIEXPORT void JNICALL Java_com_evrirex_imgproc_StereoTask_fillMeshStat(JNIEnv *env, jobject, jintArray stat) {
  std::lock_guard<std::mutex> lock(gStereo.mutex);
  gStereo.mesh.fillStat(env, stat);
}

JNIEXPORT void JNICALL Java_com_evrirex_imgproc_StereoTask_fillMesh(
    JNIEnv *env, jobject, jfloatArray bbox, jobject vertexData, jobject trlData, jobject texData) {
  std::lock_guard<std::mutex> lock(gStereo.mutex);
  float box[6];
  gStereo.mesh.boundBox(box);
  env->SetFloatArrayRegion(bbox, 0, 6, box);
  gStereo.mesh.fillBuffers(env, vertexData, trlData, texData);
}
