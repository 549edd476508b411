#!/usr/bin/env bash
# Stand-in for Huawei OBS: installs the pinned s3rver fake S3 server and starts it on
# 127.0.0.1:4568 with the bucket that the program's settings name (keys S3RVER/S3RVER).
# Usage: stubs/obs/start.sh [data dir]   (runs in the foreground; put it in the background)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
yml="$here/../../003_galaxis/src/main/resources/application.yml"
bucket=$(grep -m1 'bucketName:' "$yml" | awk '{print $2}')
dir=${1:-$(mktemp -d)}
cd "$here"
[ -x node_modules/.bin/s3rver ] || npm ci --no-audit --no-fund --silent
exec node_modules/.bin/s3rver -d "$dir" -a 127.0.0.1 -p 4568 --allow-mismatched-signatures --configure-bucket "$bucket"
