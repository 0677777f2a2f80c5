#!/usr/bin/env bash
# Run by Maven at generate-sources (pom.xml): unpacks the AARs that copy-dependencies put in
# target/aars, makes R with Debian's aapt, writes Robolectric's test config and makes the
# certificate of the exercise server stand-in (stubs/server).
set -euo pipefail
framework_res=$1
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # androidx.test's AARs come with Robolectric, so they go on the test class path only
    test_only=false
    case $name in monitor-*|espresso-*) test_only=true ;; esac
    classes="$target/classes"
    $test_only && classes="$target/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ] && ! $test_only; then
        # aapt v1 can't read <id name=.../>
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's#<id name=\("[^"]*"\)\s*/>#<item type="id" name=\1/>#g' || true
        res_args+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # the first commit holds the R classes of the two lifecycle packages
        case $package in androidx.lifecycle.runtime|androidx.lifecycle.process) ;; *) packages+=("$package") ;; esac
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" -A src/main/assets -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" --custom-package com.sydano.ymjod \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.sydano.ymjod
PROPS

# The exercise server stand-in serves https://downloads.example with a self-signed certificate
# that the test JVM trusts (pom.xml, surefire's argLine)
if [ ! -f "$target/downloads-example.p12" ]; then
    keytool -genkeypair -alias downloads.example -keyalg RSA -validity 3650 -dname CN=downloads.example \
        -ext san=dns:downloads.example -keystore "$target/downloads-example.p12" -storetype PKCS12 \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias downloads.example -keystore "$target/downloads-example.p12" -storepass changeit \
        -file "$target/downloads-example.cer"
    keytool -importcert -noprompt -alias downloads.example -file "$target/downloads-example.cer" \
        -keystore "$target/downloads-example-trust.p12" -storetype PKCS12 -storepass changeit
fi
