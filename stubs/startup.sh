#!/bin/sh
# Stand-in startup command (main.process.startup.shall): starts stubs/main-process.sh detached,
# its output redirected so that the caller, which reads this command's output to its end, returns.
"$(dirname "$0")/main-process.sh" </dev/null >/dev/null 2>&1 &
