#!/bin/bash
# Builds the app and runs its tests.
set -e
cd "$(dirname "$0")"
mvn -B test "$@"
