@echo off
echo checksum check
